/*
 * Sets up the Call tab of the shared MainActivity frame. Before the base onCreate runs, it marks
 * the tab's name and decodes the user passed as JSON in the intent. Each start and each new intent
 * makes sure CallFragment is in the container, handing it the same user as JSON. The tab badge
 * mirrors the core's missed-call count, which is reset when the screen pauses, and the toolbar
 * menu opens the A-Z tariff list.
 */
package com.solredex.phone.call;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.MainActivity;
import com.solredex.phone.model.user.UserInfo;
import com.google.gson.Gson;

import org.linphone.core.Core;

/**
 * Call tab: the first screen after sign-in. Hosts CallFragment and marks the tab with the number
 * of missed calls.
 */
public class CallActivity extends MainActivity {
    public static final String NAME = "Call";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class can see which tab this is.
        getIntent().putExtra("Activity", NAME);
        // The user handed over by sign-in or by another tab wins over the cached one.
        mUserInfo = new Gson().fromJson(getIntent().getStringExtra("KEY_USER_INFO"), UserInfo.class);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.com_act_main_toolbar);
        toolbar.setTitle(R.string.call_act_main_toolbar_title);
        setSupportActionBar(toolbar);
        // RECORD_AUDIO serves the calls; READ_PHONE_STATE is also what lets LinphoneManager follow
        // GSM calls.
        mPermissionsToHave = new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the bottom bar on the Call item when coming back from another tab.
        mBottomNavigation.setSelectedItemId(R.id.page_call);
        showCallFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showCallFragment();
    }

    @Override
    protected void onPause() {
        // The missed calls have been seen on this tab.
        Core core = LinphoneManager.getCore();
        // With no core there is no count to reset.
        if (core != null) {
            core.resetMissedCallsCount();
        }
        super.onPause();
    }

    private void showCallFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
        // A new fragment is made only when the container holds something else, so repeated onStart
        // calls and new intents keep the existing CallFragment.
        if (!(fragment instanceof CallFragment)) {
            fragment = new CallFragment();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_USER_INFO", new Gson().toJson(mUserInfo));
            fragment.setArguments(bundle);
            changeFragment(fragment, NAME, false);
        }
    }

    @Override
    protected void displayMissedCalls() {
        Core core = LinphoneManager.getCore();
        // No core counts as zero missed calls, which removes the badge.
        int count = core == null ? 0 : core.getMissedCallsCount();
        if (count > 0) {
            // For example, three missed calls show the number 3 on the Call item.
            mBottomNavigation.getOrCreateBadge(R.id.page_call).setNumber(count);
        } else {
            mBottomNavigation.removeBadge(R.id.page_call);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_act_main_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.call_act_main_toolbar_tariff) {
            startActivity(new Intent(this, A2ZTariffActivity.class));
            return true;
        }
        // Other menu items are left to the base class.
        return super.onOptionsItemSelected(item);
    }
}
