/* Stand-in for MPAndroidChart's ChartData: the data sets of one chart. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<T> dataSets = new ArrayList<>();

    ChartData(T[] dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    /**
     * Unlike MPAndroidChart, this adds a null set and updates no value bounds.
     */
    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public List<T> getDataSets() {
        return dataSets;
    }
}
