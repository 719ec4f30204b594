package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.CandleEntry;

/**
 * Stand-in for MPAndroidChart's ICandleDataSet (the library is not served here): the type of a
 * candle chart's data sets.
 */
public interface ICandleDataSet extends IDataSet<CandleEntry> {
}
