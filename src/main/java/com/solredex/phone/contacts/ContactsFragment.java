package com.solredex.phone.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.me.ViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Objects;

/**
 * Two-tab pager holding all contacts and solredex contacts. mTabPosition tracks the selected tab
 * and decides which adapter and type the activity searches.
 */
public class ContactsFragment extends Fragment implements ContactsUpdatedListener {
	private int mTabPosition;
	private ContactsTabFragment mAllTab;
	private ContactsTabFragment mSolredexTab;
	public ContactsFragment(){
		super();
	}
	@Nullable
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cont_frag_main, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TabLayout tabLayout = view.findViewById(R.id.cont_frag_main_tablayout);
		ViewPager viewPager = view.findViewById(R.id.cont_frag_main_viewpager);
		// The second argument is passed through to the pager adapter unchanged.
		ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		List<PhoneContact> contacts = LinphoneContext.instance().getContactsManager().getContacts();
		List<PhoneContact> solredexContacts = LinphoneContext.instance().getContactsManager().getSolredexContacts();
		mAllTab = new ContactsTabFragment();
		// Each tab is given its list once here; later changes come through onContactsUpdated.
		mAllTab.init(getActivity(), "all", contacts);
		mSolredexTab = new ContactsTabFragment();
		mSolredexTab.init(getActivity(), "solredex", solredexContacts);
		adapter.addFragment(mAllTab, getString(R.string.cont_frag_main_tab_all));
		adapter.addFragment(mSolredexTab, getString(R.string.cont_frag_main_tab_solredex));

		viewPager.setAdapter(adapter);

		tabLayout.setupWithViewPager(viewPager);
		TabLayout.Tab firstTab = tabLayout.getTabAt(0);
		// Selecting tab 0 happens before the listener is added, so mTabPosition keeps its default
		// 0, which matches this tab.
		Objects.requireNonNull(firstTab).select();

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mTabPosition = tab.getPosition();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ContactsManager.getInstance().removeContactsListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Obtained through ContactsManager.getInstance rather than LinphoneContext as the activity
		// does; both are assumed to be the same manager. Added once however often this runs, and
		// removed in onDestroy, so the tabs also follow updates that come while paused.
		ContactsManager manager = ContactsManager.getInstance();
		manager.addContactsListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onContactsUpdated() {
		List<PhoneContact> allContacts = LinphoneContext.instance().getContactsManager().getContacts();
		List<PhoneContact> solredexContacts = LinphoneContext.instance().getContactsManager().getSolredexContacts();
		// Replaces the data only; the adapters are not notified here, so a redraw depends on
		// another call.
		mAllTab.getContactsAdapter().setPhoneContacts(allContacts);
		mSolredexTab.getContactsAdapter().setPhoneContacts(solredexContacts);
	}

	public ContactsTabFragment.ContactsAdapter getContactsAdapter() {
		// Any position other than 0 maps to the solredex tab, so a third tab would be treated as
		// solredex.
		ContactsTabFragment tabFragment = mTabPosition == 0 ? mAllTab : mSolredexTab;
		return tabFragment.getContactsAdapter();
	}

	public String getContactType(){
		return mTabPosition == 0 ? "all" : "solredex";
	}
}
