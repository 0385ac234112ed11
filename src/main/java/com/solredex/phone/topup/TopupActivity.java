/*
 * Top-up screen built on the shared MainActivity shell. It tags its intent, titles the toolbar and
 * makes sure the main container holds a TopupFragment. onStart and onNewIntent check the container
 * and create a TopupFragment only when one isn't already there, passing the current user info as
 * JSON under KEY_USER_INFO. Back navigation pops the fragment back stack while it holds more than
 * one entry and otherwise defers to MainActivity.
 */
package com.solredex.phone.topup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solredex.phone.R;
import com.solredex.phone.activities.MainActivity;
import com.google.gson.Gson;

public class TopupActivity extends MainActivity {
	public static final String NAME = "Topup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Written before super.onCreate runs, so the extra is already present if MainActivity's
		// setup reads it.
		getIntent().putExtra("Activity", NAME);
		super.onCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.com_act_main_toolbar);
		toolbar.setTitle(R.string.topup_act_main_toolbar_title);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Highlights the top-up item in the inherited bottom navigation on every start.
		mBottomNavigation.setSelectedItemId(R.id.page_topup);
		
		Fragment topupFrag = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
		// An existing TopupFragment is kept, so its tabs and state aren't rebuilt on restart.
		if (! (topupFrag instanceof TopupFragment)) {
			topupFrag = new TopupFragment();
			Bundle bundle = new Bundle();
			// mUserInfo comes from MainActivity; TopupFragment falls back to AppManager if this
			// parses to null.
			bundle.putString("KEY_USER_INFO", new Gson().toJson(mUserInfo));
			topupFrag.setArguments(bundle);
			changeFragment(topupFrag, NAME, false);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Fragment topupFrag = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
		if (! (topupFrag instanceof TopupFragment)) {
			topupFrag = new TopupFragment();
			Bundle bundle = new Bundle();
			bundle.putString("KEY_USER_INFO", new Gson().toJson(mUserInfo));
			topupFrag.setArguments(bundle);
			changeFragment(topupFrag, NAME, false);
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
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void goBack() {
		// Pops only when more than one entry is stacked. With one entry or fewer, or when
		// popBackStack returns false, MainActivity's goBack runs.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			if (popBackStack()) {
				return;
			}
		}
		super.goBack();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
}
