/*
 * setViewPager builds one TextView per adapter page in the single child strip and wires each tab
 * to its page. A page-change listener then keeps markSelected in step, restyling every tab and
 * scrolling to the chosen one. setViewPager reads distributeEvenly and the adapter, so both must
 * be set before it is called. Styling is done in code, and the constructor only accepts layout
 * attributes for inflation from XML.
 */
package com.obretec.transportapp_tarbiyah.libs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

// A row of text tabs over a ViewPager: one tab per page, tapping a tab shows its page, and the
// tab of the shown page is bold and coloured.
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int SELECTED_COLOR = 0xFF1565C0;
    /**
     * The strip is the scroll view's only child, so it sits at index 0.
     */
    private final LinearLayout tabStrip;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width, which the weighted even layout needs to
        // fill the row.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setTabsBackgroundColor(String color) {
        tabStrip.setBackgroundColor(Color.parseColor(color));
    }

    public void setViewPager(final ViewPager viewPager) {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp turned into pixels; at density 2.0 that is 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // A final copy of the index, for the click listener to capture.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                // Width 0 with weight 1 splits the width equally: three tabs in 900 px get 300 px
                // each.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // The listener only fires on later changes, so the current page is marked here once.
        markSelected(viewPager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            // Every tab is restyled, so the one chosen before goes back to normal and dark grey.
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(i == position ? SELECTED_COLOR : Color.DKGRAY);
        }
        View selected = tabStrip.getChildAt(position);
        // getChildAt gives null for a position with no tab, such as 0 with an empty adapter, and
        // then no scroll is made.
        if (selected != null) {
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
