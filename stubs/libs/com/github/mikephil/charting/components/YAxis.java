/* Stand-in for MPAndroidChart's YAxis: text size (dp) of the value labels at the left. */
package com.github.mikephil.charting.components;

public class YAxis {

    private float textSize = 10f;

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
