package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Stand-in for MPAndroidChart's CombinedData (the library is not served here): the data of a
 * combined chart. Its sets are those of the data given to it.
 */
public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    public CombinedData() {
        super();
    }

    public void setData(CandleData data) {
        dataSets.clear();
        if (data != null) dataSets.addAll(data.getDataSets());
        notifyDataChanged();
    }
}
