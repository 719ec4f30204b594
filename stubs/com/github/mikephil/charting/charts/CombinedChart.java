package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Stand-in for MPAndroidChart's CombinedChart (the library is not served here): a chart of several
 * kinds of data at once, drawn kind by kind in its draw order.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> {

    public enum DrawOrder {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};
    private boolean drawBarShadow = false;
    private boolean highlightFullBar = false;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawOrder(DrawOrder[] order) {
        if (order != null && order.length > 0) this.drawOrder = order;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBar = enabled;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (DrawOrder kind : drawOrder) {
            for (IDataSet<? extends Entry> set : data.getDataSets()) {
                // Only candle and line sets are drawn in this stub, so bar, bubble and scatter
                // sets never show and the bar-shadow setting has no effect, unlike MPAndroidChart,
                // which draws every kind in order.
                if ((kind == DrawOrder.CANDLE && set instanceof CandleDataSet)
                        || (kind == DrawOrder.LINE && set instanceof LineDataSet)) {
                    drawDataSet(canvas, set);
                }
            }
        }
    }
}
