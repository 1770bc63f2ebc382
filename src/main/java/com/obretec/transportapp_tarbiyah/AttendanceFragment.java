/*
 * Shows attendance as swipeable tabs: a ViewPager fed by AttendanceTabsPagerAdapter, with a
 * SlidingTabLayout bound to it. It also sets the main header text, and the back key returns to
 * HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.adapter.AttendanceTabsPagerAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.libs.SlidingTabLayout;

public class AttendanceFragment extends Fragment {
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views still in the container before the new layout is inflated into it.
        if (container != null) {
            container.removeAllViews();
        }

        View v = inflater.inflate(R.layout.attendance, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)v.findViewById(R.id.sliding_tabs_attendance);
        ViewPager Vpager = (ViewPager)v.findViewById(R.id.VpagerAttendance);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        AttendanceTabsPagerAdapter adapter = new AttendanceTabsPagerAdapter(getChildFragmentManager(), getContext());
        Vpager.setAdapter(adapter);

        slidingTabLayout.setTabsBackgroundColor("#FAFEFF");
        slidingTabLayout.setDistributeEvenly(true);
        // Bound after the adapter is attached, so the tab strip links to a pager that already has
        // its pages.
        slidingTabLayout.setViewPager(Vpager);

        MainActivity.changeHeader(getResources().getString(R.string.attendance));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null || getActivity() == null)
            return;
        // Focus is required so that the root view receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release and consumes the event, replacing this screen with
                // HawkeyeFragment using slide animations.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    transaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                    transaction.commit();
                    return true;
                }
                return false;
            }
        });
    }
}
