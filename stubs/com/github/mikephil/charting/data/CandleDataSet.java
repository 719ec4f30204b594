package com.github.mikephil.charting.data;

import android.graphics.Paint;

import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's CandleDataSet (the library is not served here): candles with their
 * shadow and body colours. Its y bounds are the lowest and highest shadow ends. A candle whose
 * close is above its open is "increasing", below "decreasing", equal "neutral".
 */
public class CandleDataSet extends DataSet<CandleEntry> implements ICandleDataSet {
    private Integer shadowColor;
    private float shadowWidth = 3f;
    private Integer increasingColor;
    private Integer decreasingColor;
    private Integer neutralColor;
    private Paint.Style increasingPaintStyle = Paint.Style.FILL;
    private Paint.Style decreasingPaintStyle = Paint.Style.FILL;
    private float barSpace = 0.1f;
    private boolean showCandleBar = true;

    public CandleDataSet(List<CandleEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    public void calcMinMax() {
        super.calcMinMax();
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (CandleEntry e : entries) {
            yMin = Math.min(yMin, Math.min(e.getLow(), e.getHigh()));
            yMax = Math.max(yMax, Math.max(e.getLow(), e.getHigh()));
        }
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    public int getShadowColor() {
        return shadowColor != null ? shadowColor : getColor();
    }

    /**
     * In dp.
     */
    public void setShadowWidth(float width) {
        this.shadowWidth = width;
    }

    public float getShadowWidth() {
        return shadowWidth;
    }

    public void setIncreasingColor(int color) {
        this.increasingColor = color;
    }

    public int getIncreasingColor() {
        return increasingColor != null ? increasingColor : getColor();
    }

    public void setDecreasingColor(int color) {
        this.decreasingColor = color;
    }

    public int getDecreasingColor() {
        return decreasingColor != null ? decreasingColor : getColor();
    }

    public void setNeutralColor(int color) {
        this.neutralColor = color;
    }

    public int getNeutralColor() {
        return neutralColor != null ? neutralColor : getColor();
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
        this.increasingPaintStyle = style;
    }

    public Paint.Style getIncreasingPaintStyle() {
        return increasingPaintStyle;
    }

    public void setDecreasingPaintStyle(Paint.Style style) {
        this.decreasingPaintStyle = style;
    }

    public Paint.Style getDecreasingPaintStyle() {
        return decreasingPaintStyle;
    }

    /**
     * The space left free on each side of a candle, as a share of the slot width (0 to 0.45).
     */
    public void setBarSpace(float space) {
        this.barSpace = Math.max(0f, Math.min(0.45f, space));
    }

    public float getBarSpace() {
        return barSpace;
    }

    /**
     * With false the candle is drawn as its shadow line with open and close ticks, no body.
     */
    public void setShowCandleBar(boolean show) {
        this.showCandleBar = show;
    }

    public boolean getShowCandleBar() {
        return showCandleBar;
    }
}
