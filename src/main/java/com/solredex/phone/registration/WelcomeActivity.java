/*
 * Shows a four-fragment welcome carousel that advances itself and then opens CallActivity. A
 * Handler reposts the timer runnable, and each run waits until two seconds have passed since the
 * last page scroll before moving to the next page. Past the last page, it starts CallActivity with
 * the forwarded user info and finishes. Page selection keeps the RadioGroup indicator in step.
 */
package com.solredex.phone.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solredex.phone.R;
import com.solredex.phone.call.CallActivity;
import com.solredex.phone.view.adapters.WelcomePagerAdapter;
import com.solredex.phone.view.widgets.XViewPager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
	private XViewPager mViewPager;
	private RadioGroup mRadioGroup;
	private WelcomePagerAdapter mAdapter;
	private String mUserInfo;
	private Handler mHandler;
	/**
	 * This holds the time of the latest scroll callback in milliseconds. Auto-advance measures its
	 * two-second wait from here, so manual swiping delays it.
	 */
	private long mLastScrollTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_act_welcome_guide);
		mUserInfo = getIntent().getStringExtra("KEY_USER_INFO");

		mHandler = new Handler();
		mViewPager = findViewById(R.id.reg_act_welcome_guide_vp);
		mRadioGroup = findViewById(R.id.reg_act_welcome_guide_rg);
		mRadioGroup.check(R.id.reg_act_welcome_guide_rb_affordability);
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setEnableScroll(true);
		mAdapter = new WelcomePagerAdapter(getSupportFragmentManager(), getPagerFragmentData());
		// The limit equals the page count, so every page stays alive off screen.
		mViewPager.setOffscreenPageLimit(mAdapter.getCount());
		mViewPager.setAdapter(mAdapter);

		mLastScrollTime = System.currentTimeMillis();
		mHandler.postDelayed(timer, 2000);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending timer stops it from starting CallActivity after destroy.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private List<Fragment> getPagerFragmentData() {
		List<Fragment> fragmentList = new ArrayList<>();
		fragmentList.add(new AffordabilityFragment());
		fragmentList.add(new ReliabilityFragment());
		fragmentList.add(new UsabilityFragment());
		GiftFragment giftFragment = new GiftFragment();
		Bundle bundle = new Bundle();
		// The gift page receives the minutes and supported country from this activity's intent;
		// minutes default to 0 when absent.
		int giftMinutes = getIntent().getIntExtra("bundle_minutes", 0);
		String supportedCountry = getIntent().getStringExtra("bundle_supported_country");
		bundle.putInt("bundle_minutes", giftMinutes);
		bundle.putString("bundle_supported_country", supportedCountry);
		giftFragment.setArguments(bundle);
		fragmentList.add(giftFragment);
		return fragmentList;
	}


	private final Runnable timer = new Runnable() {
		@Override
		public void run() {
			// Any pending post is cleared, so only one timer run is ever queued.
			mHandler.removeCallbacksAndMessages(null);
			long sinceScroll = System.currentTimeMillis() - mLastScrollTime;
			// A scroll 500 ms ago reschedules for 1500 ms, which restores a full two-second gap.
			if (sinceScroll < 2000) {
				// 经过计算如果发现时间还没够，则重新计算定时器
				mHandler.postDelayed(timer, 2000 - sinceScroll);
			} else {
				if (mViewPager.getCurrentItem() != (mAdapter.getCount() - 1)) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
					// 如果判断出现在的页面是第4页。则给它在后面多播放一段时间
					if (mViewPager.getCurrentItem() == 3) {
						mHandler.postDelayed(timer, 6000);
					} else {
						mHandler.postDelayed(timer, 2000);
					}
				} else {
					mHandler.removeCallbacksAndMessages(null);
					Intent intent = new Intent(WelcomeActivity.this, CallActivity.class);
					intent.putExtra("KEY_USER_INFO", mUserInfo);
					WelcomeActivity.this.startActivity(intent);
					WelcomeActivity.this.finish();
				}

			}
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// This fires repeatedly while a page moves, including during the timer's own animated
		// moves.
		mLastScrollTime = System.currentTimeMillis();
	}

	@Override
	public void onPageSelected(int position) {
		// Positions 0 to 3 map to the four radio buttons; any other position leaves the selection
		// unchanged.
		switch (position) {
			case 0:
				mRadioGroup.check(R.id.reg_act_welcome_guide_rb_affordability);
				break;
			case 1:
				mRadioGroup.check(R.id.reg_act_welcome_guide_rb_reliability);
				break;
			case 2:
				mRadioGroup.check(R.id.reg_act_welcome_guide_rb_usability);
				break;
			case 3:
				mRadioGroup.check(R.id.reg_act_welcome_guide_rb_gift);
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
