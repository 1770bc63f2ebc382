/*
 * Provides the two messaging tabs to a ViewPager: position 0 is the send screen and position 1 is
 * the message history, each titled from string resources.
 */
package com.obretec.transportapp_tarbiyah.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obretec.transportapp_tarbiyah.MessagingHistoryFragment;
import com.obretec.transportapp_tarbiyah.MessagingSendFragment;
import com.obretec.transportapp_tarbiyah.R;

public class MessageTabsPagerAdapter extends FragmentPagerAdapter {
	private String[] tabtitles;
	
	public MessageTabsPagerAdapter(FragmentManager fm,Context context) {
		super(fm);
		// The array order mirrors getItem, so getPageTitle(1) labels the history fragment.
		tabtitles= new String[] { context.getResources().getString(R.string.message),
				context.getResources().getString(R.string.messaging_history)};
	}
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0: 
			return new MessagingSendFragment();
		case 1:
			return new MessagingHistoryFragment();
		}
		// Reached only for positions beyond the two counted by getCount.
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
