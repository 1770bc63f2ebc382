/*
 * Builds a tabbed messaging screen by inflating a layout and linking a ViewPager, filled by
 * MessageTabsPagerAdapter, to a SlidingTabLayout, then setting the main header text. On resume the
 * root view takes key focus so that releasing Back replaces this screen with HawkeyeFragment
 * instead of using the default back handling.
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

import com.obretec.transportapp_tarbiyah.adapter.MessageTabsPagerAdapter;
import com.obretec.transportapp_tarbiyah.libs.SlidingTabLayout;

public class MessagingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds before inflating, so the new layout is not
        // drawn over views left in it.
        if (container != null) {
            container.removeAllViews();
        }

        View v = inflater.inflate(R.layout.messaging, container,false);
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs_message);
        ViewPager mViewPager = (ViewPager) v.findViewById(R.id.VpagerMessage);
        // The child fragment manager is used because the tab pages are fragments nested inside
        // this one.
        mViewPager.setAdapter(new MessageTabsPagerAdapter(getChildFragmentManager(),getContext()));

        mSlidingTabLayout.setTabsBackgroundColor("#FAFEFF");
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        MainActivity.changeHeader(getResources().getString(R.string.reports));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null && getActivity() != null) {
            // The view must be focusable in touch mode and hold focus, otherwise key events never
            // reach its OnKeyListener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Only the key-up of Back is handled, and returning true consumes it so the
                // activity does not also act on it; other keys return false and pass through.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                        ft.commit();
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
