/*
 * Pages through positions by id: page index i shows a new PositionViewFragment for positionIds[i],
 * and the page count is the array's length.
 */
package com.sf.sp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sf.sp.fragments.PositionViewFragment;

public class PositionViewStatePager extends FragmentStatePagerAdapter {
	private int[] positionIds;

	public PositionViewStatePager(FragmentManager fm, int[] positionIds) {
		super(fm);
		this.positionIds = positionIds;
	}

	@Override
	public int getCount() {
		return positionIds.length;
	}

	@Override
	public Fragment getItem(int index) {
		return PositionViewFragment.newInstance(positionIds[index]);
	}
}
