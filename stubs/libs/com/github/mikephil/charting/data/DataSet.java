/* Stand-in for MPAndroidChart's DataSet: labelled entries drawn in one colour. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);

    public DataSet(List<T> entries, String label) {
        // A null list stays null here, while MPAndroidChart substitutes an empty list.
        this.entries = entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
