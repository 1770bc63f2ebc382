/* Stand-in for MPAndroidChart's BarData: bar data sets sharing one bar width (in x units); groupBars
 * lays the i-th bars of all sets side by side as group i. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public float getGroupWidth(float groupSpace, float barSpace) {
        return getDataSets().size() * (barWidth + barSpace) + groupSpace;
    }

    /** Group i starts at fromX + i * getGroupWidth; each set's bar follows the previous one. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        List<BarDataSet> sets = getDataSets();
        float x = fromX;
        for (int i = 0; ; i++) {
            boolean any = false;
            x += groupSpace / 2f;
            for (BarDataSet set : sets) {
                x += barSpace / 2f + barWidth / 2f;
                if (i < set.getEntries().size()) {
                    set.getEntries().get(i).setX(x);
                    any = true;
                }
                x += barWidth / 2f + barSpace / 2f;
            }
            x += groupSpace / 2f;
            if (!any) {
                return;
            }
        }
    }
}
