package app.fragments;

import androidx.fragment.app.Fragment;

import b.j.d.p;
import b.j.d.u;

import java.util.List;

/**
 * PagerAdapter for Fragments
 *
 */

public class FragmentsPagerAdapter extends u {
	public List<Fragment> fragments;
	public List<String> titles;

	public FragmentsPagerAdapter(p fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	} // FragmentsPagerAdapter()

	@Override
	public int c() {
		return fragments.size();
	} // c()

	public Fragment f(int position) {
		return fragments.get(position);
	} // f()
} // class FragmentsPagerAdapter
