/*
 * Supplies four report tabs to a ViewPager at positions 0 to 3: route distance, bus traveled
 * distance, arrival and departure, and speed reports. Each tab takes its title from string
 * resources.
 */
package com.obretec.transportapp_tarbiyah.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obretec.transportapp_tarbiyah.ArrivalDepartureFragment;
import com.obretec.transportapp_tarbiyah.R;
import com.obretec.transportapp_tarbiyah.RouteDistanceFragment;
import com.obretec.transportapp_tarbiyah.SpeedReportsFragment;
import com.obretec.transportapp_tarbiyah.VehicleDistanceFragment;

public class ReportsTabsPagerAdapter extends FragmentPagerAdapter {
	private String[] tabtitles;
	public ReportsTabsPagerAdapter(FragmentManager fm,Context context) {
		super(fm);
		// Each index must line up with the matching getItem case, because the pager asks for a
		// title and a fragment using the same position.
		tabtitles= new String[] { context.getResources().getString(R.string.route_distance),
				context.getResources().getString(R.string.bus_traveled_distance),
				context.getResources().getString(R.string.arrival_depature),
				context.getResources().getString(R.string.speed_reports)};
	}
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0: 
			return new RouteDistanceFragment();
		case 1:
			return new VehicleDistanceFragment();
		case 2: 
			return new ArrivalDepartureFragment();
		case 3:
			return new SpeedReportsFragment();
		}
		// Returned only for a position outside 0 to 3, which the pager does not request while
		// getCount returns 4.
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabtitles[position];
	}
	@Override
	public int getCount() {
		return 4;
	}

}
