/* Stand-in for MPAndroidChart's BarChart: draws each bar from zero to its value in its set's colour. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return getData();
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        getData().groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected float low(Entry e) {
        return Math.min(0, e.getY());
    }

    @Override
    protected float high(Entry e) {
        return Math.max(0, e.getY());
    }

    /**
     * Draws only filled bars. MPAndroidChart's BarChart also writes each entry's value above its
     * bar by default.
     */
    @Override
    protected void drawData(Canvas canvas, Paint paint, BarData data) {
        float half = data.getBarWidth() / 2;
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                canvas.drawRect(px(e.getX() - half), py(high(e)), px(e.getX() + half), py(low(e)), paint);
            }
        }
    }
}
