/* Stand-in for MPAndroidChart's CandleDataSet: candles in the set's colour, those closing above
 * their open in the increasing colour and paint style. */
package com.github.mikephil.charting.data;

import android.graphics.Paint;

import java.util.List;

public class CandleDataSet extends DataSet<CandleEntry> {

    private Integer increasingColor;
    private Paint.Style increasingPaintStyle = Paint.Style.STROKE;

    public CandleDataSet(List<CandleEntry> entries, String label) {
        super(entries, label);
    }

    public void setIncreasingColor(int color) {
        increasingColor = color;
    }

    public int getIncreasingColor() {
        return increasingColor != null ? increasingColor : getColor();
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
        increasingPaintStyle = style;
    }

    public Paint.Style getIncreasingPaintStyle() {
        return increasingPaintStyle;
    }
}
