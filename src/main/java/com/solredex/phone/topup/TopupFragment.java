package com.solredex.phone.topup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.me.ViewPagerAdapter;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserInfoUpdatedListener;
import com.solredex.phone.topup.adapter.AccountAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.Objects;

/**
 * Hosts the top-up screen: a horizontal list of balance and bundles above voucher, instant and
 * bundle tabs. User info comes from the JSON argument that TopupActivity sets, or from AppManager
 * when that is absent. The Instant tab at index 1 starts selected. Bundles are fetched only when
 * the Bundle tab at index 2 is selected, through BundleFragment.requestBundles. As a
 * LinphoneContext user-info listener, it rereads AppManager on each update and pushes the new
 * balance and bundles into the account adapter on the UI thread.
 */
public class TopupFragment extends Fragment implements UserInfoUpdatedListener {
	private UserInfo mUserInfo;
	private AccountAdapter mAccountAdapter;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The application context is kept for the account adapter.
		mContext = requireActivity().getApplicationContext();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getString returns null for a missing key, and Gson's fromJson returns null for null
			// input. Either way the fallback below then applies.
			mUserInfo = new Gson().fromJson(bundle.getString("KEY_USER_INFO"), UserInfo.class);
		}
		if (mUserInfo == null) {
			mUserInfo = AppManager.getInstance().getUserInfo();
		}

		return inflater.inflate(R.layout.topup_frag_main, container, false);
	}

	@Override
	public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TabLayout tabLayout = view.findViewById(R.id.topup_frag_main_tablayout);
		ViewPager viewPager = view.findViewById(R.id.topup_frag_main_viewpager);
		// With this behaviour only the visible tab's fragment reaches the resumed state.
		ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		VoucherFragment voucherFragment = new VoucherFragment();
		InstantFragment instantFragment = new InstantFragment();
		BundleFragment bundleFragment = new BundleFragment();
		// BundleFragment needs the layout to switch to the Instant tab when the balance is too
		// low.
		bundleFragment.setTabLayout(tabLayout);
		
		// The order fixes the positions: 0 voucher, 1 instant, 2 bundle. The listener below and
		// BundleFragment depend on these indexes.
		adapter.addFragment(voucherFragment, getString(R.string.topup_frag_main_tab_voucher));
		adapter.addFragment(instantFragment, getString(R.string.topup_frag_main_tab_instant));
		adapter.addFragment(bundleFragment, getString(R.string.topup_frag_main_tab_bundle));
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// Selected before the listener is attached, so this first selection never triggers a
		// bundle request.
		Objects.requireNonNull(tabLayout.getTabAt(1)).select();
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Only a new selection of index 2 fetches. onTabReselected is empty, so tapping
				// the Bundle tab again does nothing until the user leaves and returns.
				if (tab.getPosition() == 2) {
					Log.i("topup fragment", "bundle tab clicked");
					bundleFragment.requestBundles();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		RecyclerView rvAccount = view.findViewById(R.id.topup_frag_main_account_rv);
		rvAccount.setHasFixedSize(true);
		rvAccount.setLayoutManager(new LinearLayoutManager(getActivity(),
				LinearLayoutManager.HORIZONTAL, false));
		// The balance comes from getBalance(2), the same call BundleFragment's payment dialog
		// uses.
		mAccountAdapter = new AccountAdapter(mContext, mUserInfo.getBalance(2),
				mUserInfo.getUserAccount().getBundle());
		rvAccount.setAdapter(mAccountAdapter);
		
		// Added here and again in every onResume and removed only in onDestroy, so updates keep
		// arriving while the fragment is paused.
		LinphoneContext.instance().addUserInfoListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LinphoneContext.instance().removeUserInfoListener(this);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LinphoneContext.instance().addUserInfoListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onUserInfoUpdated() {
		// The adapter is updated through runOnUiThread so the notification can arrive on any
		// thread; requireActivity needs the fragment to be attached.
		mUserInfo = AppManager.getInstance().getUserInfo();
		requireActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAccountAdapter.setUserAccount(mUserInfo.getBalance(2), mUserInfo.getUserAccount().getBundle());
			}
		});
	}
}
