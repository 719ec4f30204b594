package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (the library is not served here): the type of a line
 * chart's data sets.
 */
public interface ILineDataSet extends IDataSet<Entry> {
}
