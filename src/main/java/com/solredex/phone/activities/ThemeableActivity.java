/*
 * Base activity that reapplies the app's night-mode setting on every resume by comparing the
 * system's night bits with the dark-mode preference.
 */
package com.solredex.phone.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.solredex.phone.LinphonePreferences;

public abstract class ThemeableActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 跟随系统主题改变
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                if (LinphonePreferences.instance().isDarkModeEnabled()) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                break;

            default:
                return;
        }

        // 自定义主题
        if (!LinphonePreferences.instance().isDarkModeEnabled()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
