package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's IDataSet (the library is not served here): what a chart and its
 * data read from any data set.
 */
public interface IDataSet<T extends Entry> {
    String getLabel();

    int getColor();

    YAxis.AxisDependency getAxisDependency();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    void calcMinMax();

    boolean isDrawValuesEnabled();

    void setDrawValues(boolean enabled);

    ValueFormatter getValueFormatter();

    void setValueTypeface(Typeface typeface);

    Typeface getValueTypeface();

    void setValueTextSize(float size);

    float getValueTextSize();

    void setValueTextColor(int color);

    int getValueTextColor();

    boolean isHighlightEnabled();

    float getHighlightLineWidth();
}
