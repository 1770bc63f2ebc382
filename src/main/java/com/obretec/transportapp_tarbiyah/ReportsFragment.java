/*
 * Hosts the report pages in a ViewPager under a SlidingTabLayout, one tab per page, with titles
 * taken from ReportsTabsPagerAdapter. The tab row is styled before it is bound to the pager, and
 * the back key returns to HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obretec.transportapp_tarbiyah.adapter.ReportsTabsPagerAdapter;
import com.obretec.transportapp_tarbiyah.libs.SlidingTabLayout;

public class ReportsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.reports, container, false);

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs_reports);
        ViewPager mViewPager = (ViewPager) v.findViewById(R.id.VpagerReports);

        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // found there and go away with it.
        mViewPager.setAdapter(new ReportsTabsPagerAdapter(getChildFragmentManager(), getContext()));
        mSlidingTabLayout.setTabsBackgroundColor("#FAFEFF");
        // Has to be set before setViewPager, which reads it while building the tabs; true gives
        // every tab an equal share of the width.
        mSlidingTabLayout.setDistributeEvenly(true);
        // Must follow setAdapter, because it builds one tab per page from the adapter's count and
        // titles.
        mSlidingTabLayout.setViewPager(mViewPager);
        MainActivity.changeHeader(getResources().getString(R.string.reports));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The key listener below needs both a view and an activity.
        if (getView() == null || getActivity() == null)
            return;

        // Focus is needed for the view to get the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Matching only the release makes one press run one transaction; true consumes it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    transaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                    transaction.commit();

                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }
}
