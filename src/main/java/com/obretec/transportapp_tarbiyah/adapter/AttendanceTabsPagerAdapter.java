/*
 * Supplies the two attendance tabs to a ViewPager: position 0 is the daily attendance list and
 * position 1 is the marking screen. Both titles are read from string resources once, at
 * construction.
 */
package com.obretec.transportapp_tarbiyah.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obretec.transportapp_tarbiyah.DailyAttendanceFragment;
import com.obretec.transportapp_tarbiyah.OutAttendanceFragment;
import com.obretec.transportapp_tarbiyah.R;

public class AttendanceTabsPagerAdapter extends FragmentPagerAdapter {
	String[] tabtitles;
	Context context;
	public AttendanceTabsPagerAdapter(FragmentManager fm,Context con) {
		super(fm);
		context=con;
		// The title order must match the case order in getItem, because getPageTitle indexes this
		// array by the same position.
		tabtitles= new String[] { context.getResources().getString(R.string.daily_attendance), context.getResources().getString(R.string.mark_attendance)};
	}
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0: 
			return new DailyAttendanceFragment();
		case 1:
			return new OutAttendanceFragment();
		}
		// Reached only for positions other than 0 and 1, which the pager does not request while
		// getCount returns 2.
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabtitles[position];
	}
	@Override
	public int getCount() {
		return 2;
	}

}
