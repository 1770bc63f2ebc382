/* Stand-in for MPAndroidChart's Description: the chart caption; it has no text here, so nothing
 * is drawn for it. */
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
