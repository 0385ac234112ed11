/*
 * Shows the privacy policy in a WebView, choosing the page from the device's default language. Any
 * language not listed falls back to the English page, and the toolbar's navigation button finishes
 * the activity.
 */
package com.solredex.phone.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.solredex.phone.R;

import java.util.Locale;

public class PrivacyPolicyActivity extends LinphoneGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_act_privacy_policy);

        WebView wv = findViewById(R.id.com_act_privacy_policy_wv);
        wv.loadUrl(getUrl());

        Toolbar topBar = findViewById(R.id.com_act_privacy_policy_topbar);
        setSupportActionBar(topBar);
        topBar.setNavigationOnClickListener(v -> finish());
    }

    private String getUrl() {
        // getLanguage gives only the language part of the locale, such as "pt" for a Brazilian
        // Portuguese locale, so regional variants share one page.
        String language = Locale.getDefault().getLanguage();

        switch (language) {
            case "ar":
                return "https://test1.phone-app.example/webapi10/app/jsp/ar/privacy_policy.jsp";
            case "de":
                return "https://test1.phone-app.example/webapi10/app/jsp/de/privacy_policy.jsp";
            case "es":
                return "https://test1.phone-app.example/webapi10/app/jsp/ex/privacy_policy.jsp";
            case "fr":
                return "https://test1.phone-app.example/webapi10/app/jsp/fr/privacy_policys.jsp";
            case "pt":
                return "https://test1.phone-app.example/webapi10/app/jsp/pt/privacy_policy.jsp";
            case "zh":
            // Shares the "zh" page with Chinese.
            case "tw":
                return "https://test1.phone-app.example/webapi10/app/jsp/zh/privacy_policy.jsp";
        }
        return "https://test1.phone-app.example/webapi10/app/jsp/en/privacy_policy.jsp";
    }
}
