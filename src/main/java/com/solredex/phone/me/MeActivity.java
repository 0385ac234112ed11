/*
 * Shows the "Me" page inside the shared main screen: it titles the toolbar with the user's
 * URL-decoded nickname and makes sure the fragment container holds a MeFragment that carries the
 * user info as JSON. Back navigation pops fragments first and falls back to the base behavior.
 */
package com.solredex.phone.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solredex.phone.R;
import com.solredex.phone.activities.MainActivity;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MeActivity extends MainActivity {

	public static final String NAME = "Me";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Placed on the intent before super.onCreate, so it is already there while the base class
        // sets up.
        getIntent().putExtra("Activity", NAME);
		super.onCreate(savedInstanceState);

		Toolbar mToolbar = findViewById(R.id.com_act_main_toolbar);

        try {
            // The nickname is URL-decoded as UTF-8; the checked exception is only printed, leaving
            // the title unset.
            mToolbar.setTitle(URLDecoder.decode(mUserInfo.getNickName(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Marks the Me page as selected in the bottom navigation every time the activity starts.
        mBottomNavigation.setSelectedItemId(R.id.page_me);
        Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
        // A new MeFragment is attached only when the container holds some other fragment or none,
        // passing the user info serialized with Gson under "KEY_USER_INFO".
        if(!(mFragment instanceof MeFragment)) {
            MeFragment mMeFragment = new MeFragment();
            Bundle bundle = new Bundle();
            Gson gson = new Gson();
            bundle.putString("KEY_USER_INFO", gson.toJson(mUserInfo));
            mMeFragment.setArguments(bundle);
            changeFragment(mMeFragment, NAME, false);
        }
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same check as in onStart, for an existing instance that receives a new intent.
        Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
        if(!(mFragment instanceof MeFragment)) {
            MeFragment mMeFragment = new MeFragment();
            Bundle bundle = new Bundle();
            Gson gson = new Gson();
            bundle.putString("KEY_USER_INFO", gson.toJson(mUserInfo));
            mMeFragment.setArguments(bundle);
            changeFragment(mMeFragment, NAME, false);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void goBack() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// With more than one back-stack entry a fragment is popped; when popBackStack returns
		// false, or with one entry or none, the base class handles back.
		if(fragmentManager.getBackStackEntryCount() > 1) {
			if(popBackStack()) {
				return;
			}
		}
		super.goBack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Returns true so the menu the base class set up is shown.
		return true;
	}

}
