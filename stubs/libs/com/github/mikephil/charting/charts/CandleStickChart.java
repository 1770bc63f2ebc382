/* Stand-in for MPAndroidChart's CandleStickChart: draws each candle as a line from low to high and
 * a body from open to close. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;

public class CandleStickChart extends BarLineChartBase<CandleData> {

    public CandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float low(Entry e) {
        return ((CandleEntry) e).getLow();
    }

    @Override
    protected float high(Entry e) {
        return ((CandleEntry) e).getHigh();
    }

    @Override
    protected void drawData(Canvas canvas, Paint paint, CandleData data) {
        for (CandleDataSet set : data.getDataSets()) {
            for (CandleEntry e : set.getEntries()) {
                // A candle whose close equals its open counts as not increasing here and gets the
                // set colour and a filled body, while MPAndroidChart draws it in the neutral
                // colour.
                boolean increasing = e.getClose() > e.getOpen();
                paint.setColor(increasing ? set.getIncreasingColor() : set.getColor());
                paint.setStyle(increasing ? set.getIncreasingPaintStyle() : Paint.Style.FILL);
                float x = px(e.getX());
                canvas.drawLine(x, py(e.getHigh()), x, py(e.getLow()), paint);
                canvas.drawRect(px(e.getX() - 0.4f), py(Math.max(e.getOpen(), e.getClose())),
                        px(e.getX() + 0.4f), py(Math.min(e.getOpen(), e.getClose())), paint);
            }
        }
    }
}
