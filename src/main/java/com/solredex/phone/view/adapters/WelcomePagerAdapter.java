/*
 * Serves the welcome guide's fragments to a view pager from the caller's list, which is read live
 * rather than copied.
 */
package com.solredex.phone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the welcome guide, one fragment each, in list order.
 */
public class WelcomePagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;

    public WelcomePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        // Only the visible page is resumed; the other created pages stay in the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
