/*
 * Supplies a pager with fragments and tab titles kept in two parallel lists. addFragment appends
 * to both, and getItem, getCount and getPageTitle read them by the same position.
 */
package com.solredex.phone.me;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments = new ArrayList<>();
    private List<String> mTabTitles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTitles.get(position);
    }

    /**
     * Skips the pair when the fragment is null or the title is null or empty, so both lists always
     * stay the same length and a position valid for getItem is also valid for getPageTitle.
     */
    public void addFragment(Fragment fragment, String tabTitle) {
        if (fragment != null && tabTitle != null && !tabTitle.isEmpty()) {
            mFragments.add(fragment);
            mTabTitles.add(tabTitle);
        }
    }
}
