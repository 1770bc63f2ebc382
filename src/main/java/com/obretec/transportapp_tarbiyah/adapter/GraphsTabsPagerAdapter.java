/*
 * Feeds four chart tabs to a ViewPager, pairing each position with a fragment and a localized
 * title. Position 0 is bus travel distance, 1 is driver attendance, 2 is student waiting time and
 * 3 is driver performance.
 */
package com.obretec.transportapp_tarbiyah.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obretec.transportapp_tarbiyah.BusTravelDistanceFragment;
import com.obretec.transportapp_tarbiyah.DriverAttendanceFragment;
import com.obretec.transportapp_tarbiyah.DriverPerformanceFragment;
import com.obretec.transportapp_tarbiyah.R;
import com.obretec.transportapp_tarbiyah.StudentWaitFragment;

public class GraphsTabsPagerAdapter extends FragmentPagerAdapter {
	private String[] tabtitles;
	public GraphsTabsPagerAdapter(FragmentManager fm,Context context) {
		super(fm);
		// Titles are resolved once here, and index i must describe the fragment returned for case
		// i in getItem.
		tabtitles= new String[] { context.getResources().getString(R.string.bustravel_distance),
				context.getResources().getString(R.string.driver_attendance),
				context.getResources().getString(R.string.student_waiting_time),
				context.getResources().getString(R.string.driver_performance)};
	}
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0: 
			return new BusTravelDistanceFragment();
		case 1:
			return new DriverAttendanceFragment();
		case 2: 
			return new StudentWaitFragment();
		case 3:
			return new DriverPerformanceFragment();
		}
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabtitles[position];
	}
	@Override
	public int getCount() {
		// Must equal both the length of tabtitles and the number of getItem cases. A larger value
		// would reach the null return and index past the end of the title array.
		return 4;
	}
	
}
