package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's ChartData (the library is not served here): the data sets a chart
 * shows, with their joint x and y bounds (per y axis too). Value text settings given here go to
 * every set.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> dataSets;
    protected float xMin;
    protected float xMax;
    protected float yMin;
    protected float yMax;
    protected float leftAxisMin;
    protected float leftAxisMax;
    protected float rightAxisMin;
    protected float rightAxisMax;

    public ChartData() {
        this.dataSets = new ArrayList<>();
        notifyDataChanged();
    }

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
        notifyDataChanged();
    }

    /**
     * Recomputes the bounds after the sets or their entries changed.
     */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        leftAxisMin = rightAxisMin = Float.MAX_VALUE;
        leftAxisMax = rightAxisMax = -Float.MAX_VALUE;
        for (T set : dataSets) {
            set.calcMinMax();
            if (set.getEntryCount() == 0) continue;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
            if (set.getAxisDependency() == YAxis.AxisDependency.RIGHT) {
                rightAxisMin = Math.min(rightAxisMin, set.getYMin());
                rightAxisMax = Math.max(rightAxisMax, set.getYMax());
            } else {
                leftAxisMin = Math.min(leftAxisMin, set.getYMin());
                leftAxisMax = Math.max(leftAxisMax, set.getYMax());
            }
        }
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public T getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) count += set.getEntryCount();
        return count;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    /**
     * Bounds of the sets drawn against the given axis; those of all sets when none is.
     */
    public float getYMin(YAxis.AxisDependency axis) {
        // When no set uses this axis, the stub falls back to the bound over all sets, while
        // MPAndroidChart falls back to the other axis's bound; both give the same value.
        float min = axis == YAxis.AxisDependency.RIGHT ? rightAxisMin : leftAxisMin;
        return min == Float.MAX_VALUE ? yMin : min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = axis == YAxis.AxisDependency.RIGHT ? rightAxisMax : leftAxisMax;
        return max == -Float.MAX_VALUE ? yMax : max;
    }

    public void setValueTypeface(Typeface typeface) {
        for (T set : dataSets) set.setValueTypeface(typeface);
    }

    public void setValueTextSize(float size) {
        for (T set : dataSets) set.setValueTextSize(size);
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets) set.setValueTextColor(color);
    }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) set.setDrawValues(enabled);
    }

    /**
     * Drops every data set.
     */
    public void clearValues() {
        dataSets.clear();
        notifyDataChanged();
    }
}
