/*
 * Feeds a ViewPager from two parallel lists, where position n shows fragments.get(n) with the
 * title titles.get(n).
 */
package app.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * PagerAdapter for Fragments
 *
 */

public class FragmentsPagerAdapter extends FragmentPagerAdapter {
	public List<Fragment> fragments;
	public List<String> titles;

	public FragmentsPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	} // FragmentsPagerAdapter()

	@Override
	public int getCount() {
		// The page count comes from fragments only, so titles must be at least as long or
		// getPageTitle throws for the later pages.
		return fragments.size();
	} // getCount()

	public Fragment getItem(int position) {
		return fragments.get(position);
	} // getItem()

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	} // getPageTitle()
} // class FragmentsPagerAdapter
