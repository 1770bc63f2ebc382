package com.obretec.transportapp_tarbiyah;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Helpers for the attendance, rating, messaging and misbehaviour screens. */
abstract class PeopleTestBase extends AppTestBase {

    /** Taps the tab of the given title under a tab screen and returns the page it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T openTab(Fragment tabs, int tabLayout, int title, Class<T> page) throws Exception {
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getView().findViewById(tabLayout)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            if (tab.getText().toString().equals(tabs.getString(title))) tab.performClick();
        }
        settle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void waitForRows(final ViewGroup holder, final int count) throws Exception {
        waitUntil(() -> holder.getChildCount() == count);
    }
}
