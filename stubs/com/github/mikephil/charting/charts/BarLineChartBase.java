/*
 * Works out axis ranges and content offsets again on each draw and paints straight onto the
 * Canvas; in several places below it fixes a color or size that MPAndroidChart reads from the data
 * set or axis.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase (the library is not served here): a chart on an x
 * axis and a left and a right y axis. It works out the axes' ranges, shows the whole x range or
 * the part set by setVisibleXRange/moveViewToX (a drag moves that part), and draws plainly on the
 * Canvas: grid lines, limit lines, lines (with circles and fill) and candles (shadow line, and a
 * body or open/close ticks), values, axis labels, legend, description, the chosen entry's line and
 * the marker.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean drawGridBackground = false;
    protected boolean dragEnabled = true;
    protected boolean scaleXEnabled = true;
    protected boolean scaleYEnabled = true;
    protected boolean pinchZoom = false;
    protected float[] customOffsets;
    protected float minVisibleXRange = 0f;
    protected float maxVisibleXRange = Float.MAX_VALUE;
    protected float lowestVisibleX = Float.NaN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /**
     * Fixed offsets of the content area from the view's edges, in pixels.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        this.customOffsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    /**
     * The x range shown at once is kept between these (never wider than the data's range).
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        this.minVisibleXRange = minXRange;
        this.maxVisibleXRange = maxXRange;
        invalidate();
    }

    /**
     * Shows the x range from xValue on (kept inside the axis).
     */
    public void moveViewToX(float xValue) {
        this.lowestVisibleX = xValue;
        invalidate();
    }

    public float getVisibleXRange() {
        float full = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float visible = Math.min(full, maxVisibleXRange);
        visible = Math.max(visible, Math.min(minVisibleXRange, full));
        return visible > 0f ? visible : 1f;
    }

    public float getLowestVisibleX() {
        float min = xAxis.getAxisMinimum();
        float max = Math.max(min, xAxis.getAxisMaximum() - getVisibleXRange());
        float low = Float.isNaN(lowestVisibleX) ? min : lowestVisibleX;
        return Math.max(min, Math.min(max, low));
    }

    public float getHighestVisibleX() {
        return getLowestVisibleX() + getVisibleXRange();
    }

    @Override
    protected void calcMinMax() {
        if (data == null) return;
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(YAxis.AxisDependency.LEFT), data.getYMax(YAxis.AxisDependency.LEFT));
        axisRight.calculate(data.getYMin(YAxis.AxisDependency.RIGHT), data.getYMax(YAxis.AxisDependency.RIGHT));
        float full = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        viewPortHandler.setZoom(full > 0f ? full / getVisibleXRange() : 1f, 1f);
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (isEmpty()) return null;
        RectF content = viewPortHandler.getContentRect();
        if (content.width() <= 0f) return null;
        // Only the touch x decides here: the entry nearest in x over all sets wins, the first one
        // found on a tie, whereas the library also weighs the distance in y when choosing between
        // data sets.
        float xValue = getLowestVisibleX() + (x - content.left) / content.width() * getVisibleXRange();
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<? extends IDataSet<? extends Entry>> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IDataSet<? extends Entry> set = sets.get(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float distance = Math.abs(e.getX() - xValue);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return best;
    }

    // region drawing

    protected float toPixelX(float x) {
        RectF content = viewPortHandler.getContentRect();
        return content.left + (x - getLowestVisibleX()) / getVisibleXRange() * content.width();
    }

    protected float toPixelY(float y, YAxis axis) {
        RectF content = viewPortHandler.getContentRect();
        float min = axis.getAxisMinimum();
        float range = axis.getAxisMaximum() - min;
        if (range == 0f) range = 1f;
        float shown = min + (y - min) * phaseY;
        return content.bottom - (shown - min) / range * content.height();
    }

    private void textStyle(Paint p, int color, float sizeDp, android.graphics.Typeface typeface) {
        p.setColor(color);
        p.setTextSize(dp(sizeDp));
        p.setTypeface(typeface);
        p.setStyle(Paint.Style.FILL);
        p.setPathEffect(null);
    }

    /**
     * Label positions: with forced labels exactly getLabelCount() values from end to end, else
     * round steps (1, 2 or 5 times a power of ten; whole steps at least on the x axis).
     */
    protected List<Float> labelValues(AxisBase axis, float min, float max) {
        List<Float> values = new ArrayList<>();
        int count = axis.getLabelCount();
        float range = max - min;
        if (range <= 0f) {
            values.add(min);
            return values;
        }
        if (axis.isForceLabelsEnabled()) {
            for (int i = 0; i < count; i++) values.add(min + range * i / (count - 1));
            return values;
        }
        double interval = range / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        double normalized = interval / magnitude;
        double step = (normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1) * magnitude;
        if (axis instanceof XAxis) step = Math.max(1, Math.round(range / count));
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-4; v += step) {
            values.add((float) v);
        }
        return values;
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float labelWidth(YAxis axis) {
        textStyle(textPaint, axis.getTextColor(), axis.getTextSize(), axis.getTypeface());
        float width = 0f;
        ValueFormatter formatter = axis.getValueFormatter();
        for (float v : labelValues(axis, axis.getAxisMinimum(), axis.getAxisMaximum())) {
            width = Math.max(width, textPaint.measureText(formatter.getFormattedValue(v)));
        }
        return width;
    }

    private float textHeight(float sizeDp) {
        textPaint.setTextSize(dp(sizeDp));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float h = fm.descent - fm.ascent;
        return h > 0f ? h : dp(sizeDp);
    }

    private List<IDataSet<? extends Entry>> legendSets() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLabel() != null && set.getLabel().length() > 0) sets.add(set);
        }
        return sets;
    }

    private void computeOffsets() {
        float pad = dp(6f);
        float left = pad, top = pad, right = pad, bottom = pad;
        if (showsLabels(axisLeft) && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            left += labelWidth(axisLeft) + pad;
        }
        if (showsLabels(axisRight) && axisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            right += labelWidth(axisRight) + pad;
        }
        if (showsLabels(xAxis)) {
            float h = textHeight(xAxis.getTextSize()) + pad;
            if (xAxis.getPosition() != XAxis.XAxisPosition.BOTTOM) top += h;
            if (xAxis.getPosition() != XAxis.XAxisPosition.TOP) bottom += h;
        }
        if (legend.isEnabled() && !legend.isDrawInsideEnabled() && !legendSets().isEmpty()) {
            float h = legendHeight() + pad;
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) top += h;
            else bottom += h;
        }
        bottom += dp(extraBottomOffset);
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        if (customOffsets != null) {
            viewPortHandler.restrainViewPort(customOffsets[0], customOffsets[1], customOffsets[2], customOffsets[3]);
        } else {
            viewPortHandler.restrainViewPort(left, top, right, bottom);
        }
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calcMinMax();
        computeOffsets();
        RectF content = viewPortHandler.getContentRect();
        if (content.width() <= 0f || content.height() <= 0f) return;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            // The grid background color is fixed here; the library takes it from
            // setGridBackgroundColor, which has this same value as its default.
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawGrid(canvas, content);
        drawLimitLines(canvas, content, true);

        int save = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        drawValues(canvas);
        drawHighlight(canvas, content);
        canvas.restoreToCount(save);

        drawLimitLines(canvas, content, false);
        drawAxes(canvas, content);
        drawLegend(canvas, content);
        drawDescription(canvas);
        drawMarker(canvas);
    }

    private void drawGrid(Canvas canvas, RectF content) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(1f) / 2f);
        // Grid lines are always gray and half a dp wide here; the library takes their color and
        // width from the axis.
        paint.setColor(Color.GRAY);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            for (float v : labelValues(axis, axis.getAxisMinimum(), axis.getAxisMaximum())) {
                float y = content.bottom - (v - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : labelValues(xAxis, getLowestVisibleX(), getHighestVisibleX())) {
                float x = toPixelX(v);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, RectF content, boolean behindData) {
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) continue;
            float min = axis.getAxisMinimum();
            float range = axis.getAxisMaximum() - min;
            for (LimitLine line : axis.getLimitLines()) {
                if (!line.isEnabled() || range == 0f) continue;
                float y = content.bottom - (line.getLimit() - min) / range * content.height();
                if (y < content.top || y > content.bottom) continue;
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(line.getLineColor());
                paint.setStrokeWidth(dp(line.getLineWidth()));
                float[] dash = line.getDash();
                paint.setPathEffect(dash == null ? null : new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(dash[2])));
                path.reset();
                path.moveTo(content.left, y);
                path.lineTo(content.right, y);
                canvas.drawPath(path, paint);
                paint.setPathEffect(null);
                String label = line.getLabel();
                if (label == null || label.length() == 0) continue;
                textStyle(textPaint, line.getTextColor(), line.getTextSize(), line.getTypeface());
                LimitLine.LimitLabelPosition position = line.getLabelPosition();
                boolean right = position == LimitLine.LimitLabelPosition.RIGHT_TOP || position == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
                boolean above = position == LimitLine.LimitLabelPosition.RIGHT_TOP || position == LimitLine.LimitLabelPosition.LEFT_TOP;
                textPaint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float gap = dp(4f) + dp(line.getLineWidth());
                canvas.drawText(label, right ? content.right - dp(4f) : content.left + dp(4f),
                        above ? y - gap : y + gap + textHeight(line.getTextSize()) * 0.7f, textPaint);
            }
        }
    }

    /**
     * Draws the data sets in order; CombinedChart orders them by its draw order.
     */
    protected void drawData(Canvas canvas) {
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            drawDataSet(canvas, set);
        }
    }

    protected void drawDataSet(Canvas canvas, IDataSet<? extends Entry> set) {
        if (set.getEntryCount() == 0) return;
        if (set instanceof LineDataSet) {
            drawLine(canvas, (LineDataSet) set);
        } else if (set instanceof CandleDataSet) {
            drawCandles(canvas, (CandleDataSet) set);
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set) {
        YAxis axis = getAxis(set.getAxisDependency());
        int count = Math.max(1, Math.round(set.getEntryCount() * phaseX));
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = toPixelX(e.getX());
            ys[i] = toPixelY(e.getY(), axis);
        }
        path.reset();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < count; i++) {
            // The control points sit at the segment's middle x here; the library derives them from
            // neighbouring points and the set's cubic intensity, so curves take another shape.
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                float mid = (xs[i - 1] + xs[i]) / 2f;
                path.cubicTo(mid, ys[i - 1], mid, ys[i], xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        // The fill uses the line's color at a fixed alpha and reaches down to the content's bottom
        // edge; the library uses the set's fill color and fill alpha, and fills to the line given
        // by the set's fill formatter.
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            float bottom = viewPortHandler.getContentRect().bottom;
            fill.lineTo(xs[count - 1], bottom);
            fill.lineTo(xs[0], bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setColor(set.getColor());
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), paint);
            }
            // The hole is white at half the circle radius here; the library takes the set's hole
            // color and hole radius.
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                for (int i = 0; i < count; i++) {
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()) / 2f, paint);
                }
            }
        }
    }

    private void drawCandles(Canvas canvas, CandleDataSet set) {
        YAxis axis = getAxis(set.getAxisDependency());
        float slot = viewPortHandler.contentWidth() / getVisibleXRange();
        float half = slot * (0.5f - set.getBarSpace());
        float width = Math.max(1f, dp(set.getShadowWidth()));
        for (int i = 0; i < set.getEntryCount(); i++) {
            CandleEntry e = set.getEntryForIndex(i);
            float x = toPixelX(e.getX());
            float top = toPixelY(Math.max(e.getHigh(), e.getLow()), axis);
            float bottom = toPixelY(Math.min(e.getHigh(), e.getLow()), axis);
            float open = toPixelY(e.getOpen(), axis);
            float close = toPixelY(e.getClose(), axis);
            int color;
            Paint.Style style;
            if (e.getClose() > e.getOpen()) {
                color = set.getIncreasingColor();
                style = set.getIncreasingPaintStyle();
            } else if (e.getClose() < e.getOpen()) {
                color = set.getDecreasingColor();
                style = set.getDecreasingPaintStyle();
            } else {
                color = set.getNeutralColor();
                style = Paint.Style.STROKE;
            }
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            // The shadow always takes the set's shadow color here; the library can give it the
            // candle's own color when the set asks for that.
            paint.setColor(set.getShadowColor());
            canvas.drawLine(x, top, x, bottom, paint);
            paint.setColor(color);
            if (set.getShowCandleBar()) {
                paint.setStyle(style);
                canvas.drawRect(x - half, Math.min(open, close), x + half, Math.max(Math.max(open, close), Math.min(open, close) + 1f), paint);
            } else {
                canvas.drawLine(x - half, open, x, open, paint);
                canvas.drawLine(x, close, x + half, close, paint);
            }
        }
    }

    /**
     * Values are drawn for every entry here; the library skips them once the data holds more
     * entries than the chart's maximum visible count allows at the current zoom.
     */
    private void drawValues(Canvas canvas) {
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            YAxis axis = getAxis(set.getAxisDependency());
            ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : axis.getValueFormatter();
            textStyle(textPaint, set.getValueTextColor(), set.getValueTextSize(), set.getValueTypeface());
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float value = e instanceof CandleEntry ? ((CandleEntry) e).getHigh() : e.getY();
                canvas.drawText(formatter.getFormattedValue(value), toPixelX(e.getX()), toPixelY(value, axis) - dp(5f), textPaint);
            }
        }
    }

    private Entry highlightedEntry() {
        if (highlighted == null || data == null) return null;
        IDataSet<? extends Entry> set = data.getDataSetByIndex(highlighted.getDataSetIndex());
        if (set == null) return null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == highlighted.getX()) return e;
        }
        return null;
    }

    private void drawHighlight(Canvas canvas, RectF content) {
        Entry e = highlightedEntry();
        if (e == null) return;
        IDataSet<? extends Entry> set = data.getDataSetByIndex(highlighted.getDataSetIndex());
        if (!set.isHighlightEnabled()) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        // The highlight color is fixed here, where the library uses the data set's highlight
        // color; for line sets the library also draws a horizontal highlight line, which this stub
        // leaves out.
        paint.setColor(Color.rgb(255, 187, 115));
        paint.setStrokeWidth(Math.max(1f, dp(set.getHighlightLineWidth())));
        float x = toPixelX(e.getX());
        canvas.drawLine(x, content.top, x, content.bottom, paint);
    }

    private void drawMarker(Canvas canvas) {
        Entry e = highlightedEntry();
        if (e == null || marker == null) return;
        IDataSet<? extends Entry> set = data.getDataSetByIndex(highlighted.getDataSetIndex());
        marker.refreshContent(e, highlighted);
        marker.draw(canvas, toPixelX(e.getX()), toPixelY(e.getY(), getAxis(set.getAxisDependency())));
    }

    private void drawAxes(Canvas canvas, RectF content) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(1f));
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) continue;
            boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
            float edge = left ? content.left : content.right;
            if (axis.isDrawAxisLineEnabled()) {
                // The axis line is gray and one dp wide whatever the axis holds; the library uses
                // the axis's own line color and width.
                paint.setColor(Color.GRAY);
                canvas.drawLine(edge, content.top, edge, content.bottom, paint);
            }
            if (!axis.isDrawLabelsEnabled()) continue;
            boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
            textStyle(textPaint, axis.getTextColor(), axis.getTextSize(), axis.getTypeface());
            textPaint.setTextAlign(left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = left == outside ? edge - dp(5f) : edge + dp(5f);
            float range = axis.getAxisMaximum() - axis.getAxisMinimum();
            for (float v : labelValues(axis, axis.getAxisMinimum(), axis.getAxisMaximum())) {
                float y = content.bottom - (v - axis.getAxisMinimum()) / range * content.height();
                canvas.drawText(axis.getValueFormatter().getFormattedValue(v), x, y + textHeight(axis.getTextSize()) / 3f, textPaint);
            }
        }
        if (!xAxis.isEnabled()) return;
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            if (xAxis.getPosition() != XAxis.XAxisPosition.TOP) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            if (xAxis.getPosition() != XAxis.XAxisPosition.BOTTOM) canvas.drawLine(content.left, content.top, content.right, content.top, paint);
        }
        if (!xAxis.isDrawLabelsEnabled()) return;
        textStyle(textPaint, xAxis.getTextColor(), xAxis.getTextSize(), xAxis.getTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float h = textHeight(xAxis.getTextSize());
        for (float v : labelValues(xAxis, getLowestVisibleX(), getHighestVisibleX())) {
            String label = xAxis.getValueFormatter().getFormattedValue(v);
            float x = toPixelX(v);
            if (xAxis.getPosition() != XAxis.XAxisPosition.TOP) canvas.drawText(label, x, content.bottom + dp(4f) + h * 0.8f, textPaint);
            if (xAxis.getPosition() != XAxis.XAxisPosition.BOTTOM) canvas.drawText(label, x, content.top - dp(4f), textPaint);
        }
    }

    private float legendHeight() {
        float line = Math.max(textHeight(legend.getTextSize()), dp(8f));
        return legend.getOrientation() == Legend.LegendOrientation.VERTICAL ? line * legendSets().size() : line;
    }

    private void drawLegend(Canvas canvas, RectF content) {
        List<IDataSet<? extends Entry>> sets = legendSets();
        if (!legend.isEnabled() || sets.isEmpty()) return;
        textStyle(textPaint, legend.getTextColor(), legend.getTextSize(), legend.getTypeface());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float form = dp(8f);
        float line = Math.max(textHeight(legend.getTextSize()), form);
        float pad = dp(6f);
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y;
        if (legend.isDrawInsideEnabled()) {
            y = top ? content.top + pad : content.bottom - pad - legendHeight();
        } else {
            y = top ? pad : getHeight() - pad - dp(extraBottomOffset) - legendHeight();
        }
        float totalWidth = 0f;
        for (IDataSet<? extends Entry> set : sets) {
            totalWidth = Math.max(totalWidth, form + pad + textPaint.measureText(set.getLabel()));
        }
        boolean horizontal = legend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT
                ? (legend.isDrawInsideEnabled() ? content.left + pad : pad)
                : (legend.isDrawInsideEnabled() ? content.right - pad : getWidth() - pad) - totalWidth * (horizontal ? sets.size() : 1);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        for (IDataSet<? extends Entry> set : sets) {
            paint.setColor(set.getColor());
            float cy = y + line / 2f;
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + form / 2f, cy, form / 2f, paint);
            } else {
                canvas.drawRect(x, cy - form / 2f, x + form, cy + form / 2f, paint);
            }
            canvas.drawText(set.getLabel(), x + form + pad / 2f, cy + textHeight(legend.getTextSize()) / 3f, textPaint);
            if (horizontal) x += totalWidth + pad;
            else y += line;
        }
    }

    private void drawDescription(Canvas canvas) {
        String text = description == null ? null : description.getText();
        if (text == null || text.length() == 0 || !description.isEnabled()) return;
        textStyle(textPaint, description.getTextColor(), description.getTextSize(), description.getTypeface());
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(text, getWidth() - dp(6f), getHeight() - dp(6f), textPaint);
    }

    // endregion
}
