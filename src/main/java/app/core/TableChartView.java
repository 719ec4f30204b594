/*
 * Draws a table on a white background: grid lines, text labels, and a small red line chart of
 * readings in each cell that holds a HeartRateRecord. setPageData calls layoutTable, which fills
 * the grid line lists, the labels with their positions, and the per-cell chart lists; onDraw only
 * replays those lists. For each chart cell, layoutCells loads readings through resetCurveData and
 * addSample, then calls refreshCurve (updateRange, then computeCurvePoints). That turns them into
 * chartPoints and segmentCoords, scratch fields reused from cell to cell. Cell size, column
 * widths, row and column counts and tableOrigin must be set before setPageData, because layout
 * reads them.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import com.garteno.heartrate.R;
import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableChartView extends View {

    /**
     * Row height in pixels: row r starts at tableOrigin.y + r * cellHeight, and the chart plot
     * height is derived from it.
     */
    public int cellHeight;
    public int numColumns;
    public int numRows;
    public int pageNumber;
    public Paint gridBoldPaint;
    public int cellWidth;

    public Point tableOrigin;
    /**
     * Thin lines drawn with gridPaint; buildGridLines adds lines here only when it gets no column
     * width list, as it does for the small chart grids.
     */
    public ArrayList<GridLine> gridLines;
    /**
     * Table lines drawn with gridBoldPaint; buildGridLines adds lines here when it gets a column
     * width list.
     */
    public ArrayList<GridLine> boldGridLines;
    public ArrayList<String> labels;
    public ArrayList<Rect> labelRects;
    /**
     * cellRects, curveSegments and curvePointLists are parallel: entry i of each belongs to the
     * same chart cell, and onDraw reads all three with one index.
     */
    public ArrayList<Rect> cellRects;
    public ArrayList<float[]> curveSegments;
    public ArrayList<List<ChartPoint>> curvePointLists;
    /**
     * Per-column widths in pixels; layout reads numColumns entries and also entry 1 for the plot
     * width, so at least two are needed.
     */
    public List<Integer> columnWidths;
    public ArrayList pageData;
    public final double padding = 10;
    public Paint gridPaint;

    public ArrayList<ChartPoint> chartPoints;
    /**
     * Readings of the current chart cell, stored negated; timestamps holds the matching times in
     * seconds at the same index.
     */
    public ArrayList<Double> values;
    public ArrayList<Double> timestamps;
    public long timeOffset;
    /**
     * Counted up by addSample; computeCurvePoints only adds points whose index is below it.
     */
    public long sampleCount;
    public double minValue;
    public double maxValue;
    /**
     * Seconds of data that span plotWidth horizontally; setupCurve sets both this and
     * windowSeconds to 10.
     */
    public double windowLength;
    public double windowSeconds;
    public double plotWidth;
    public double plotHeight;
    /**
     * Endpoints for the RAW mode, four floats per line; computeCurvePoints replaces the array on
     * each run.
     */
    public float[] segmentCoords = new float[4];
    public Paint curvePaint;
    /**
     * onDraw has cases only for RAW and CUBIC_BEZIER; LINEAR, STEPPED and HORIZONTAL_BEZIER all
     * take the linear drawing.
     */
    public InterpolationMode interpolation = InterpolationMode.CUBIC_BEZIER;
    public Path curvePath = new Path();
    public TextPaint labelPaint;

    public TableChartView(Context context) {
        this(context, null);
    }

    public TableChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridBoldPaint = new Paint();
        gridBoldPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridBoldPaint.setStrokeWidth(2f);
        gridBoldPaint.setColor(Color.parseColor("#C1C1C1"));
        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#C1C1C1"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0.2f);
        boldGridLines = new ArrayList<>();
        labelPaint = createLabelPaint();
    }


    public int getNumColumns() {
        return numColumns;
    }

    public int getNumRows() {
        return numRows;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Until both counts are set, only the white background is drawn.
        if (numColumns == 0 || numRows == 0) return;
        int width = getWidth();
        int height = getHeight();

        canvas.save();
        for (GridLine gridLine : boldGridLines) {
            canvas.drawLine(gridLine.getStartX(), gridLine.getStartY(), gridLine.getEndX(), gridLine.getEndY(), gridBoldPaint);
        }

        for (GridLine gridLine : gridLines) {
            canvas.drawLine(gridLine.getStartX(), gridLine.getStartY(), gridLine.getEndX(), gridLine.getEndY(), gridPaint);
        }
        // labels and labelRects are filled together in layoutCells, so one index pairs a text with
        // its position.
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            Rect rect = labelRects.get(i);
            drawMultilineText(canvas, label, rect.left, rect.top, labelPaint);
        }

        canvas.restore();

        // Curve points are relative to the plot, so the canvas is moved to each chart rect's
        // left-top corner; save and restore undo the move before the next cell.
        for (int i = 0; i < cellRects.size(); i++) {
            Rect curveRect = cellRects.get(i);

            canvas.save();
            canvas.translate(curveRect.left, curveRect.top);

            List<ChartPoint> points = curvePointLists.get(i);

            switch (interpolation) {
                case RAW:
                    drawRawCurve(canvas, curveSegments.get(i));
                    break;
                case CUBIC_BEZIER:
                    // The cast holds because layoutCells stores ArrayList instances in
                    // curvePointLists.
                    drawCubicCurve(canvas, (ArrayList<ChartPoint>) points);
                    break;
                default:
                    drawLinearCurve(canvas, (ArrayList<ChartPoint>) points);
                    break;
            }
            canvas.restore();
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Redraws only once rows and columns are both at least one.
        invalidateIfSized();
    }

    public void setCellSize(Size size) {
        this.cellWidth = size.getWidth();
        this.cellHeight = size.getHeight();
    }

    public void setColumnWidths(List<Integer> widthList) {
        columnWidths = widthList;
    }

    public void setNumColumns(int cols) {
        this.numColumns = cols;
        invalidateIfSized();
    }

    public void setNumRows(int rows) {
        this.numRows = rows;
        invalidateIfSized();
    }

    /**
     * Lays the page out at once. data must be a list of rows, each a List with at least numColumns
     * entries, and tableOrigin must already be set.
     */
    public void setPageData(ArrayList data, int page) {
        this.pageData = data;
        this.pageNumber = page;
        layoutTable(data, page);
    }

    public void setPageNumber(int page) {
        // Only stores the number; no layout is redone.
        this.pageNumber = page;
    }

    public void setTableOrigin(Point p) {
        this.tableOrigin = p;
    }

    public enum InterpolationMode {
        LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER, RAW;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static InterpolationMode[] allModes() {
            return new InterpolationMode[]{LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER, RAW};
        }
    }

    /**
     * One line segment in view pixels; the constructor's stop coordinates become endX and endY.
     */
    public static final class GridLine {
        public float startY;
        public float endX;
        public float endY;
        public float startX;

        public GridLine(float startX, float startY, float stopX, float stopY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = stopX;
            this.endY = stopY;
        }

        public float getStartY() {
            return startY;
        }

        public float getEndX() {
            return endX;
        }

        public float getEndY() {
            return endY;
        }

        public float getStartX() {
            return startX;
        }
    }

    /**
     * Draws a smooth curve through all points with cubic Bezier segments whose control points
     * follow the neighbouring points, scaled by 0.2. With fewer than two points the path stays
     * empty and an empty path is drawn.
     */
    public final void drawCubicCurve(Canvas c, ArrayList<ChartPoint> points) {
        curvePath.reset();
        int size = points.size();

        // Scaling of the Bezier control points
        final float slopeAdjustment = 0.2f;
        final float adjustRateFront = 1.0f;
        final float adjustRateBack = 1.0f;

        // Number of points to draw (always the whole list)
        float extrapolateCount = Math.max(0, Math.min(1f, 1f));
        int start = (int) Math.ceil(1.0f + 0 * extrapolateCount);
        int end = (int) Math.ceil(size - 0 * extrapolateCount);

        if (end >= 2) {
            var firstPoint = points.get(start - 1);
            var secondPoint = points.get(Math.min(size, start));
            curvePath.moveTo(firstPoint.x, firstPoint.y);

            // Iterate through points and draw Bezier curves
            for (int i = start; i < Math.min(end, size); i++) {
                // On the first segment the previous point falls back to point 0, and on the last
                // the next point falls back to p2, so the end tangents use one-sided differences.
                ChartPoint p0 = points.get(i == 1 ? 0 : i - 2 ); // point before the segment start
                ChartPoint p1 = points.get(i - 1);                // segment start
                ChartPoint p2 = points.get(i);                    // segment end
                ChartPoint p3 = size > (i + 1) ? points.get(i + 1) : p2; // point after the segment end

                // Determine adjusted slope for Bezier control points
                float slope1 = (p2.x - p0.x) * slopeAdjustment *  adjustRateFront;
                float slope2 = (p3.x - p1.x) * slopeAdjustment * adjustRateBack;

                float cp1x = p1.x + slope1;
                float cp1y = p1.y + (p2.y - p0.y) * slopeAdjustment * adjustRateFront;
                float cp2x = p2.x - slope2;
                float cp2y = p2.y - (p3.y - p1.y) * slopeAdjustment * adjustRateBack;

                curvePath.cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y);
            }
        }

        // Draw path on canvas with provided paint settings
        c.drawPath(curvePath, curvePaint);
    }

    /**
     * Joins the points in order with straight lines; an empty list draws an empty path.
     */
    public final void drawLinearCurve(Canvas c, ArrayList<ChartPoint> points) {
        curvePath.reset();

        boolean firstPoint = true;

        for (ChartPoint p : points) {
            if (firstPoint) {
                curvePath.moveTo(p.x, p.y);
                firstPoint = false;
            } else {
                curvePath.lineTo(p.x, p.y);
            }
        }

        c.drawPath(curvePath, curvePaint);
    }

    public final void layoutTable(List<Object> rowData, int pageNumber) {
        // layoutCells adds the small chart grids to gridLines too, so both lists are recreated
        // before either call to drop the previous page's lines.
        gridLines = new ArrayList<>();
        boldGridLines = new ArrayList<>();

        buildGridLines(new Point(tableOrigin.x, tableOrigin.y), cellHeight, cellWidth, numRows, numColumns, columnWidths);
        layoutCells(new Point(tableOrigin.x, tableOrigin.y), cellHeight, cellWidth, numRows, numColumns, columnWidths, rowData);
    }

    public void refreshCurve() {
        // The range must come first, since computeCurvePoints scales y with minValue and maxValue.
        updateRange();
        computeCurvePoints();
    }

    /**
     * drawLines takes four floats per separate line, so arrays shorter than four draw nothing.
     */
    public final void drawRawCurve(Canvas c, float[] segmentCoords) {
        int pointCount = segmentCoords.length;

        if (segmentCoords.length >= 4) {
            c.drawLines(segmentCoords, 0, pointCount, curvePaint);
        }
    }

    /**
     * Maps samples to plot coordinates. y = plotHeight - (v - minValue) / (maxValue - minValue) *
     * plotHeight puts minValue at the bottom and maxValue at the top. x = plotWidth - (t0 - t) *
     * plotWidth / windowLength, where t0 is the first timestamp. At least one sample is needed,
     * because index 0 is read first.
     */
    public final void computeCurvePoints() {
        chartPoints.clear();

        double timeNow = timestamps.get(0);

        // Initial chart point
        chartPoints.add(new ChartPoint((float) (plotWidth - 2), (float) (plotHeight - (values.get(0) - minValue) / (maxValue - minValue) * plotHeight)));

        // Map the samples into plot coordinates
        double maxOffset = windowLength;

        for (int i = 1; i < timestamps.size(); i++) {
            double currentTime = timestamps.get(i);

            // Example: layoutCells starts times at 0 and they grow, so with plotWidth 290 a sample
            // at 5 s gives x = 290 - (0 - 5) * 290 / 10 = 435; onDraw's translation moves it back
            // into the cell.
            double xPos = plotWidth - ((timeNow - currentTime) * plotWidth) / windowLength;
            double yPos = plotHeight - ((values.get(i) - minValue) / (maxValue - minValue) * plotHeight);

            if (i < sampleCount) {
                ChartPoint p = new ChartPoint((float) xPos, (float) yPos);
                chartPoints.add(p);
            }

            // We've passed the left edge of the chart, stop
            if ((timeNow - currentTime) > maxOffset) break;
        }

        int size = chartPoints.size();

        // Point i gets the line from point i-1 to point i, and point 0 a zero-length line to
        // itself; three points give p0-p0, p0-p1, p1-p2, twelve floats.
        segmentCoords = new float[size * 4];

        int coordIndex = 0;

        for (int i = 0; i < size; i++) {

            ChartPoint p = chartPoints.get(i == 0 ? 0 : i - 1);
            ChartPoint q = chartPoints.get(i);

            segmentCoords[coordIndex++] = p.x;
            segmentCoords[coordIndex++] = p.y;
            segmentCoords[coordIndex++] = q.x;
            segmentCoords[coordIndex++] = q.y;
        }
    }

    /**
     * Inner class, so it is created through a view instance; the two-argument constructor copies x
     * and y into extraX and extraY.
     */
    public class ChartPoint {
        public float x;
        public float y;
        public float extraX;
        public float extraY;

        public ChartPoint(float x, float y, float extraX, float extraY) {
            this.x = x;
            this.y = y;
            this.extraX = extraX;
            this.extraY = extraY;
        }

        public ChartPoint(float x, float y) {
            this(x, y, x, y);
        }
    }

    /**
     * x and startY give the first line's baseline start; each later line is one text size lower,
     * 11 px with createLabelPaint, truncated to int.
     */
    public void drawMultilineText(Canvas canvas, String text, int x, int startY, TextPaint paint) {
        int y;

        if (text.contains("\n")) {
            y = startY;
            String[] lines = text.split("\n");
            for (String line : lines) {
                canvas.drawText(line, x, y, paint);
                y = (int) (y + paint.getTextSize()); // Adjust the vertical position for the next line
            }
        } else {
            canvas.drawText(text, x, startY, paint);
        }
    }

    /**
     * Finds the smallest and largest value from index 0, stopping after the first sample whose age
     * relative to the first timestamp exceeds windowSeconds; that sample still counts. Empty
     * values throws, as index 0 is read first.
     */
    public void updateRange() {
        minValue = values.get(0);
        maxValue = values.get(0);

        double timeNow = timestamps.get(0);

        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) < minValue) minValue = values.get(i);
            if (values.get(i) > maxValue) maxValue = values.get(i);
            if (timeNow - timestamps.get(i) > windowSeconds) break;
        }

    }

    public final void invalidateIfSized() {
        if (numColumns < 1 || numRows < 1) {
            return;
        }
        invalidate();
    }

    /**
     * Makes numRows+1 horizontal and numColumns+1 vertical lines from origin. Without widths,
     * columns are cellWidth wide and lines go to gridLines; with widths, column k's left edge is
     * the sum of the first k widths and lines go to boldGridLines. Example: widths [100, 300],
     * origin (0,0), two rows of 60 give horizontal lines at y 0, 60, 120 from x 0 to 400 and
     * vertical lines at x 0, 100, 400.
     */
    public final void buildGridLines(Point origin, int cellHeight, int cellWidth, int numRows, int numColumns, List<Integer> columnWidths) {
        int totalWidht = 0;
        if (columnWidths != null) {
            for (int i = 0; i < numColumns; i++) {
                totalWidht += columnWidths.get(i);
            }
        }

        for (int offset = 0; offset <= numRows; offset++) {
            int dy = origin.y + cellHeight * offset;
            PointF start = new PointF(origin.x, dy);

            if (columnWidths == null) {
                PointF stop = new PointF(origin.x + (numColumns * cellWidth), dy);
                gridLines.add(new GridLine(start.x, start.y, stop.x, stop.y));
            } else {
                PointF stop = new PointF(origin.x + totalWidht, dy);
                boldGridLines.add(new GridLine(start.x, start.y, stop.x, stop.y));
            }
        }

        for (int offset = 0; offset <= numColumns; offset++) {
            int offsetColumWidth = 0;
            if (columnWidths != null) {
                for (int i = 0; i < offset; i++) {
                    offsetColumWidth += columnWidths.get(i);
                }
            }

            if (columnWidths == null) {

                int dx = origin.x + (offset * cellWidth);
                PointF start = new PointF(dx, origin.y);
                PointF stop = new PointF(dx, origin.y + (numRows * cellHeight));
                gridLines.add(new GridLine(start.x, start.y, stop.x, stop.y));

            } else {
                int dx = origin.x + offsetColumWidth;
                PointF start = new PointF(dx, origin.y);
                PointF stop = new PointF(dx, origin.y + (numRows * cellHeight));
                boldGridLines.add(new GridLine(start.x, start.y, stop.x, stop.y));
            }
        }
    }

    /**
     * For each row of rowData and each of numColumns columns, builds a chart cell for a
     * HeartRateRecord or a text label from String.valueOf for anything else. The row count comes
     * from rowData, not numRows.
     */
    public final void layoutCells(Point origin, int cellHeight, int cellWidth, int numRows, int numColumns, List<Integer> columnWidths, List<Object> rowData) {
        labels = new ArrayList<>();
        labelRects = new ArrayList<>();
        cellRects = new ArrayList<>();
        curveSegments = new ArrayList<>();
        curvePointLists = new ArrayList<>();
        int rectHeight;
        int rectWidth;

        int rectTop;
        int rectLeft;
        // The plot is column 1's width and the row height, each less 10 px; one setup serves all
        // chart cells.
        setupCurve(columnWidths.get(1) - 10, cellHeight - 10);

        for (int row = 0; row < rowData.size(); row++) {
            List<Object> dataRow = (List<Object>) rowData.get(row);

            for (int column = 0; column < numColumns; column++) {
                int column2 = 0;
                // rectHeight is the row's top y and rectWidth the column's left x; content starts
                // 10 px right and 5 px below them.
                rectHeight = origin.y + (row * cellHeight);
                Rect cellRect;

                for (int i = 0; i < column; i++) {
                    column2 += columnWidths.get(i);
                }
                rectWidth = origin.x + column2;

                rectLeft = rectWidth + 10;
                rectTop = rectHeight + 5;

                // This Rect's right and bottom hold the column width and row height, not
                // coordinates.
                cellRect = new Rect(rectLeft, rectTop, columnWidths.get(column), cellHeight);

                Rect rect, labelRect;
                String label;
                Object originalObject = dataRow.get(column);
                if (originalObject instanceof HeartRateRecord) {
                    HeartRateRecord record = (HeartRateRecord) originalObject;
                    // Left is rectLeft minus the column width plus 5, with points drawn from
                    // plotWidth - 2 rightward. With origin x 0 and widths [100, 300], left is 110
                    // - 300 + 5 = -185, and the first point at 288 lands at 103, the small grid's
                    // start of 100 + 3.
                    rect = new Rect(
                            cellRect.left - cellRect.right + 5,
                            cellRect.top,
                            cellRect.right,
                            cellRect.bottom
                    );

                    // Added before the reading checks, so every branch below adds exactly one
                    // entry to curveSegments and curvePointLists to keep indices aligned.
                    cellRects.add(rect);
                    final int diameter = 6;
                    final int lineCountRow = 5;
                    final int lineCountColumn = 5 * 10 + 1;
                    final float down = 2;
                    // Small grid of 51 columns by 5 rows of 6 px squares, 306 px by 30 px,
                    // starting 3 px right of the first column and 2 px above the chart rect's top;
                    // it goes to the thin gridLines.
                    buildGridLines(
                            new Point(tableOrigin.x + columnWidths.get(0) + 3, rect.top - (int) down),
                            diameter, diameter, lineCountRow, lineCountColumn, null);

                    List<Double> singleSeries = record.getReadings();
                    double[] series;
                    float sampleCount;
                    float duration;
                    if (singleSeries == null) {
                        curveSegments.add(new float[4]);
                        curvePointLists.add(new ArrayList<>());
                        continue;
                    } else {
                        if (singleSeries.size() == 0) {
                            // An empty sample list gets the same placeholders.
                            curveSegments.add(new float[4]);
                            curvePointLists.add(new ArrayList<>());
                            continue;
                        }
                        // The copy keeps the record's own list unchanged; after reversing, the
                        // last reading comes first.
                        singleSeries = new ArrayList<>(singleSeries);
                        Collections.reverse(singleSeries);
                        sampleCount = singleSeries.size();
                        // A missing rate defaults to 30 per second and is written back to the
                        // record.
                        if (record.getSampleRate() == null) {
                            record.setSampleRate(30f);
                        }
                        // Duration in milliseconds: 450 samples at 30 per second give 15000.
                        duration = (sampleCount / record.getSampleRate()) * 1000f;
                        series = Doubles.toArray(singleSeries);
                    }

                    // Keep only the last ten seconds of samples
                    if (duration > 10000) {
                        // For 450 samples at 30 per second, sampleCount becomes 300, the copy
                        // takes reversed entries 150 to 449, and duration becomes 10000.
                        sampleCount = (int) (record.getSampleRate() * 10);
                        series = new double[(int) sampleCount];
                        System.arraycopy(Doubles.toArray(singleSeries),
                                (int) (singleSeries.size() - record.getSampleRate() * 10),
                                series,
                                0,
                                (int) (record.getSampleRate() * 10)
                        );
                        duration = (sampleCount / record.getSampleRate()) * 1000f;
                    }

                    // Fresh lists and arrays are allocated, so the references stored for the
                    // previous cell are not cleared.
                    resetCurveData();
                    for (int i = 0; i < sampleCount; i++) {
                        // Times are spread evenly over duration: with 300 samples over 10000 ms,
                        // sample 150 falls at 5000 ms.
                        addSample((long) (duration * ((double) i / (double) sampleCount)), series[i]);
                    }
                    refreshCurve();
                    curveSegments.add(segmentCoords);
                    curvePointLists.add(chartPoints);
                } else {
                    label = String.valueOf(originalObject);
                    // With exactly two columns, text containing "#" sits 11 px below the content
                    // top instead of 16; drawText treats that y as the baseline.
                    if (columnWidths.size() == 2 && originalObject.toString().contains("#")) {
                        labelRect = new Rect(
                                rectLeft,
                                rectTop + 11,
                                columnWidths.get(column),
                                cellHeight
                        );
                    } else {
                        labelRect = new Rect(
                                rectLeft,
                                rectTop + 16,
                                columnWidths.get(column),
                                cellHeight
                        );
                    }
                    rect = new Rect(labelRect.left, labelRect.top, labelRect.right, labelRect.bottom);
                    labelRects.add(rect);
                    labels.add(label);
                }
            }
        }
    }

    /**
     * Values are negated, so higher readings become smaller values and are drawn lower after
     * scaling; milliseconds become seconds.
     */
    public void addSample(long timeStamp, double value) {
        sampleCount++;
        values.add(-value);
        timestamps.add(timeStamp / 1000d);
    }

    /**
     * Creates the red 1.4 px anti-aliased stroke, sets the plot size and a 10 s window across
     * plotWidth, and empties the sample data.
     */
    public void setupCurve(int width, int height) {
        curvePaint = new Paint();
        curvePaint.setColor(Color.parseColor("#C82A2B"));
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(1.4f);
        chartPoints = new ArrayList<>();
        windowLength = 10;
        windowSeconds = windowLength;
        plotWidth = width;
        plotHeight = height;
        timestamps = new ArrayList<>();
        values = new ArrayList<>();
        timeOffset = 0;
        sampleCount = 0;
    }

    /**
     * Left-aligned, anti-aliased, 11 px, default typeface, colour from a resource; it needs the
     * view's context, so it runs after super.
     */
    public TextPaint createLabelPaint() {

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getContext().getColor(R.color.pdf_chart_font_color));
        textPaint.setTextSize(11);
        textPaint.setTypeface(Typeface.DEFAULT);

        return textPaint;
    }

    /**
     * Keeps curvePaint, plot size and window; only per-cell sample data is replaced.
     */
    public void resetCurveData() {
        timestamps = new ArrayList<>();
        values = new ArrayList<>();
        chartPoints = new ArrayList<>();
        sampleCount = 0;
        segmentCoords = new float[4];
    }
}
