/* Stand-in for MPAndroidChart's Legend: sizes (dp) of the colour squares and labels above the chart. */
package com.github.mikephil.charting.components;

public class Legend {

    private float formSize = 8f;
    private float textSize = 10f;

    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
