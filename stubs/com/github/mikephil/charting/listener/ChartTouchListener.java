package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stand-in for MPAndroidChart's ChartTouchListener (the library is not served here): turns the
 * touches on a chart into its gestures. A tap chooses the nearest entry (a second tap on it lets it
 * go), a drag moves a chart that shows only part of its x range, and every gesture is passed to the
 * chart's OnChartGestureListener.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * The library's zoom and rotate gestures are missing, and no pinch is handled, so onChartScale
     * is never called here.
     */
    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    protected final Chart<?> chart;
    protected final GestureDetector gestureDetector;
    protected ChartGesture lastGesture = ChartGesture.NONE;

    public ChartTouchListener(Chart<?> chart) {
        this.chart = chart;
        this.gestureDetector = new GestureDetector(chart.getContext(), this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (listener != null) listener.onChartGestureStart(event, lastGesture);
        }
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Always highlights on a tap, unlike MPAndroidChart, which first checks
     * isHighlightPerTapEnabled.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        lastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        if (listener != null) listener.onChartSingleTapped(e);
        Highlight h = chart.getHighlightByTouchPoint(e.getX(), e.getY());
        Highlight[] chosen = chart.getHighlighted();
        Highlight last = chosen == null ? null : chosen[0];
        if (h != null && last != null && h.getX() == last.getX() && h.getDataSetIndex() == last.getDataSetIndex()) {
            h = null;
        }
        chart.highlightValue(h);
        return true;
    }

    /**
     * Only notifies; MPAndroidChart's bar-line listener also zooms in on a double tap when that is
     * enabled.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        lastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        if (listener != null) listener.onChartDoubleTapped(e);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        lastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        if (listener != null) listener.onChartLongPressed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        lastGesture = ChartGesture.FLING;
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        if (listener != null) listener.onChartFling(e1, e2, velocityX, velocityY);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!(chart instanceof BarLineChartBase) || !((BarLineChartBase<?>) chart).isDragEnabled()) {
            return false;
        }
        BarLineChartBase<?> barLine = (BarLineChartBase<?>) chart;
        lastGesture = ChartGesture.DRAG;
        float width = barLine.getViewPortHandler().contentWidth();
        if (width > 0) {
            barLine.moveViewToX(barLine.getLowestVisibleX() + distanceX / width * barLine.getVisibleXRange());
        }
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        if (listener != null) listener.onChartTranslate(e2, -distanceX, -distanceY);
        return true;
    }
}
