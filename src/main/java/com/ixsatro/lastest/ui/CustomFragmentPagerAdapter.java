package com.ixsatro.lastest.ui;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter over the fragments added with addItem, in the order they were added.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public CustomFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * FragmentPagerAdapter calls getItem only for a position whose fragment is not yet in the
	 * FragmentManager. A list entry changed after it was shown is therefore ignored.
	 */
	public void addItem(Fragment fragment) {
		mFragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		// A position at or beyond getCount() throws IndexOutOfBoundsException.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
