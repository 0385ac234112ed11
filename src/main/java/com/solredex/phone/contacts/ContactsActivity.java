/*
 * Runs the contacts screen inside the MainActivity shell and keeps a ContactsFragment in the main
 * fragment container on start, on new intents and before searching. The toolbar menu offers
 * search, sync and add. Each query change rebuilds the list shown by the selected tab's adapter.
 * Sync shows a progress dialog that can't be cancelled, and onContactsUpdated, called by
 * ContactsManager, dismisses it and reloads the current tab. The activity is registered as a
 * contacts listener in onResume and removed in onDestroy.
 */
package com.solredex.phone.contacts;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends MainActivity implements SearchView.OnQueryTextListener, ContactsUpdatedListener {
	private ContactsFragment contactsFragment;
	private Dialog mSyncProgressDlg;
	private AppCompatImageView mProgressImage;
	public static final String NAME = "Contacts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is set before super.onCreate, so it is already on the intent when the base
		// class's onCreate runs.
		getIntent().putExtra("Activity", NAME);
		super.onCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.com_act_main_toolbar);
		toolbar.setTitle(R.string.cont_frag_main_toolbar_title);
		setSupportActionBar(toolbar);
		// These are assigned after super.onCreate, so they are not yet set while the base onCreate
		// runs.
		mPermissionsToHave = new String[] {
				Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CONTACTS
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Marks the contacts page as selected in the bottom navigation every time the screen
		// starts.
		mBottomNavigation.setSelectedItemId(R.id.page_contacts);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
		// After recreation the fragment manager restores the existing ContactsFragment, so that
		// one is reused and a second one is not added on top.
		if (!(fragment instanceof ContactsFragment)) {
			contactsFragment = new ContactsFragment();
			changeFragment(contactsFragment, NAME, false);
		} else {
			contactsFragment = (ContactsFragment) fragment;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		// Pops the back stack one entry at a time until it is empty, so a new intent always starts
		// from the root screen.
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		if (intent.getData() != null) {
			extras.putString("ContactUri", intent.getDataString());
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
		if (!(fragment instanceof ContactsFragment)) {
			contactsFragment = new ContactsFragment();
			changeFragment(contactsFragment, NAME, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ContactsManager manager = LinphoneContext.instance().getContactsManager();
		// Registered on every resume (ContactsManager adds it once) and removed in onDestroy, so
		// an update that comes while another screen is on top still refreshes the list.
		manager.addContactsListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LinphoneContext.instance().getContactsManager().removeContactsListener(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void goBack() {
		// With two or more entries the top one is popped, and returning keeps the base class from
		// acting too. With zero or one entry, or if the pop fails, the base goBack handles it.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count > 1) {
			if (popBackStack()) return;
		}
		super.goBack();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.cont_act_main_toolbar, menu);
		MenuItem searchItem = menu.findItem(R.id.cont_act_main_toolbar_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		ImageView searchIcon = searchView.findViewById(R.id.search_button);
		// The listener returns true, so it consumes the long press and nothing else reacts to it.
		searchIcon.setLongClickable(false);
		searchIcon.setOnLongClickListener(v -> {
			return true;
		});
		searchIcon.setImageResource(R.drawable.ic_search_black_24dp);
		SearchView.SearchAutoComplete searchText = searchView.findViewById(R.id.search_src_text);
		try {
			// Tint the search cursor through the private TextView field
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchText, R.drawable.cursor_color);
		} catch (Exception e) {
			e.printStackTrace();
		}
		searchView.setOnSearchClickListener(v -> {
			Log.i("contact main", "click search.");
		});
		searchView.setOnCloseListener(() -> {
			Log.i("contact main", "click search close");
			return false;
		});
		// Every keystroke in the search box reaches onQueryTextChange below.
		searchView.setOnQueryTextListener(this);

		MenuItem syncItem = menu.findItem(R.id.cont_act_main_toolbar_sync);
		syncItem.setOnMenuItemClickListener(item -> {
			Log.i("contact main", "click sync contacts");
			// The dialog can't be cancelled and is dismissed only in onContactsUpdated, so it
			// stays up until the manager reports the fetch.
			showSyncProgressDialog();
			LinphoneContext.instance().getContactsManager().fetchContactsAsync();
			return true;
		});

		MenuItem addItem = menu.findItem(R.id.cont_act_main_toolbar_add);
		addItem.setOnMenuItemClickListener(item -> {
			Log.i("contact main", "click add contact");
			// ACTION_INSERT on the contacts provider URI opens the system contact editor. The
			// extra asks that editor to close after saving, which returns the user here.
			Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
			intent.putExtra("finishActivityOnSaveCompleted", true);
			startActivity(intent);
			return true;
		});
		return true;
	}

	private void showSyncProgressDialog() {
		if (mSyncProgressDlg == null) {
			mSyncProgressDlg = new Dialog(this, R.style.progress_dialog);
			View layout = LayoutInflater.from(this).inflate(R.layout.com_dlg_progress, null);
			mProgressImage = layout.findViewById(R.id.com_dlg_progress_iv);
			mSyncProgressDlg.setCanceledOnTouchOutside(false);
			mSyncProgressDlg.setContentView(layout);
		}
		// Together with setCanceledOnTouchOutside(false), this stops both the back key and outside
		// taps from closing the dialog.
		mSyncProgressDlg.setCancelable(false);
		// The cast assumes the progress image's drawable is an AnimatedVectorDrawable. The
		// animation is started again on each show.
		AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mProgressImage.getDrawable();
		drawable.start();
		mSyncProgressDlg.show();

	}

	@Override
	public boolean onQueryTextChange(String input) {
		// Stays empty, and empties the list, when the tab type is neither "all" nor "solredex".
		List<PhoneContact> contacts = new ArrayList<>();
		Log.i("contact activity", "the matched contact size is: " + contacts.size());
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
		// Also rebuilds when contactsFragment is null.
		if (!(fragment instanceof ContactsFragment) || contactsFragment == null) {
			contactsFragment = new ContactsFragment();
			changeFragment(contactsFragment, NAME, false);
		}
		// Taken from the selected tab. Position 0 gives the "all" adapter and any other position
		// gives the solredex one.
		ContactsTabFragment.ContactsAdapter contactsAdapter = contactsFragment.getContactsAdapter();
		if (contactsFragment.getContactType().equalsIgnoreCase("all")) {
			contacts = LinphoneContext.instance().getContactsManager().getContactsByInput(input);
		} else if (contactsFragment.getContactType().equalsIgnoreCase("solredex")) {
			contacts = LinphoneContext.instance().getContactsManager().getSolredexContactsByInput(input);
		}

		// The search text is passed along with the results, and notifyDataSetChanged then redraws
		// the list.
		contactsAdapter.setSearchText(input);
		contactsAdapter.setPhoneContacts(contacts);
		contactsAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling, since filtering already
		// happens on every change.
		return false;
	}

	@Override
	public void onContactsUpdated() {
		// The dialog may never have been created, or may be hidden, when the update did not come
		// from a sync, so both are checked before dismissing.
		if (mSyncProgressDlg != null && mSyncProgressDlg.isShowing()) {
			mSyncProgressDlg.dismiss();
		}
		// The current tab gets its own kind of contacts, as in onQueryTextChange.
		ContactsManager manager = LinphoneContext.instance().getContactsManager();
		List<PhoneContact> tabContacts = contactsFragment.getContactType().equalsIgnoreCase("solredex")
				? manager.getSolredexContacts() : manager.getContacts();
		ContactsTabFragment.ContactsAdapter contactsAdapter = contactsFragment.getContactsAdapter();
		// Unlike onQueryTextChange, the search text is not set again here, so the full list for
		// the tab replaces any filtered results.
		contactsAdapter.setPhoneContacts(tabContacts);
		contactsAdapter.notifyDataSetChanged();
	}
}
