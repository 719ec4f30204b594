/*
 * Draws candlestick or OHLC bar series onto a Canvas for a chart that supplies candle data and a
 * transformer for each axis. drawData passes each visible data set to drawDataSet. For every entry
 * in the visible x range, drawDataSet fills reusable float buffers with value coordinates, scales
 * y by the animator's phase, converts them to pixels and draws shadows and bodies or OHLC ticks.
 * drawHighlighted places the marker at the middle of a highlighted candle, and drawValues writes
 * formatted labels and icons above the visible entries.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;

import java.util.List;

public class CandleStickRenderer extends DataRenderer {

    /** 主图 */
    public CandleDataProvider chart;
    
    /**
     * Scratch arrays reused for every entry, so their contents are valid only while that entry is
     * drawn; the eight floats here are four x,y points, which drawLines takes as two segments.
     */
    public float[] shadowBuffer = new float[8];
    public float[] bodyBuffer = new float[4];
    public float[] lowerBuffer = new float[4];
    public float[] openCloseBuffer = new float[4];
    public float[] upperBuffer = new float[4];

    public CandleStickRenderer(CandleDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.chart = chart;
    }

    /**
     * Leaves the buffers as the field initializers allocated them.
     */
    @Override
    public void initBuffers() {

    }

    @Override
    public void drawData(Canvas c) {

        List<ICandleDataSet> sets = chart.getCandleData().getDataSets();

        for (ICandleDataSet set : sets) {

            if (set.isVisible()) {
                drawDataSet(c, set);
            }
        }
    }

    public void drawDataSet(Canvas c, ICandleDataSet mCandleDataSet) {

        ChartRenderer trans = chart.getTransformer(mCandleDataSet.getAxisDependency());

        float phaseY = animator.getPhaseY();
        float barSpace = mCandleDataSet.getBarSpace();
        float barRound = mCandleDataSet.getRoundness();
        boolean showCandleBar = mCandleDataSet.isShowCandleBar();

        // Recomputed for each set from the chart's current view, so the loop below visits only
        // entries in view.
        xBounds.set(chart, mCandleDataSet);

        // This stroke width applies to the shadow lines and to the OHLC ticks, which are drawn
        // with the same paint.
        renderPaint.setStrokeWidth(mCandleDataSet.getShadowWidth());

        // The bound is inclusive: with min 10 and range 5 the loop visits indices 10 through 15,
        // and missing entries are skipped.
        for (int j = xBounds.min; j <= xBounds.range + xBounds.min; j++) {

            CandleEntry e = (CandleEntry) mCandleDataSet.getEntryForIndex(j);

            if (e == null)
                continue;

            float xPos = e.getX();

            float open = e.getOpen();
            float close = e.getClose();
            float high = e.getHigh();
            float low = e.getLow();

            if (showCandleBar) {

                // All four points share the entry's x; one segment runs from the high to the top
                // of the body and the other from the low to the bottom of the body.
                shadowBuffer[0] = xPos;
                shadowBuffer[2] = xPos;
                shadowBuffer[4] = xPos;
                shadowBuffer[6] = xPos;

                // The larger of open and close is the body top, so with open 12, close 10, high 15
                // and low 8 the segments are 15 to 12 and 8 to 10; when open equals close both
                // segments end at the open value.
                if (open > close) {

                    // Every y is multiplied by phaseY, so with an animator phase of 0.5 a high of
                    // 15 is plotted at 7.5.
                    shadowBuffer[1] = high * phaseY;
                    shadowBuffer[3] = open * phaseY;
                    shadowBuffer[5] = low * phaseY;
                    shadowBuffer[7] = close * phaseY;

                } else if (open < close) {

                    shadowBuffer[1] = high * phaseY;
                    shadowBuffer[3] = close * phaseY;
                    shadowBuffer[5] = low * phaseY;
                    shadowBuffer[7] = open * phaseY;

                } else {

                    shadowBuffer[1] = high * phaseY;
                    shadowBuffer[3] = open * phaseY;
                    shadowBuffer[5] = low * phaseY;
                    shadowBuffer[7] = shadowBuffer[3];
                }

                // Converts the points in place from chart values to pixels, which drawLines then
                // uses directly.
                trans.pointValuesToPixel(shadowBuffer);

                // draw the shadow

                if(mCandleDataSet.isShadowEnabled()){

                    if (open > close){
                        renderPaint.setColor(mCandleDataSet.getIncreasingColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getIncreasingColor());
                    }else if (open < close){
                        renderPaint.setColor(mCandleDataSet.getDecreasingColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getDecreasingColor());
                    }else {
                        renderPaint.setColor(mCandleDataSet.getNeutralColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getNeutralColor());
                    }
                }else{
                    renderPaint.setColor(mCandleDataSet.getShadowColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getShadowColor());
                }

                renderPaint.setStyle(Paint.Style.STROKE);

                c.drawLines(shadowBuffer, renderPaint);


                // The body spans one x unit less barSpace on each side: with xPos 3 and barSpace
                // 0.1 it runs from 2.6 to 3.4 before conversion; index 1 holds close and index 3
                // holds open.
                bodyBuffer[0] = xPos - 0.5f + barSpace;
                bodyBuffer[1] = close * phaseY;
                bodyBuffer[2] = (xPos + 0.5f - barSpace);
                bodyBuffer[3] = open * phaseY;

                trans.pointValuesToPixel(bodyBuffer);

                // The corner radius scales with the body's pixel width: a 20 px wide body with
                // roundness 0.5 gets a 10 px radius.
                float w = Math.abs(bodyBuffer[0] - bodyBuffer[2])*barRound;
                // The least height, 6 dp in pixels, that a rounded body is drawn with.
                float miniH = Utils.convertDpToPixel(6f);
                float itemH = Math.abs(bodyBuffer[1] - bodyBuffer[3]);

                // draw body
                if (open > close) {
                    
                    if (mCandleDataSet.getIncreasingColor() == 1122867) {
                        renderPaint.setColor(mCandleDataSet.getColor(j));
                    }else{
                        renderPaint.setColor(mCandleDataSet.getIncreasingColor());
                    }

                    renderPaint.setStyle(mCandleDataSet.getIncreasingPaintStyle());
                    // Open lies above close here, and a higher value has a smaller pixel y, so
                    // open becomes the rect's top and close its bottom.
                    RectF rect = new RectF(bodyBuffer[0],bodyBuffer[3],bodyBuffer[2],bodyBuffer[1]);
                    if(barRound == 0) {
                        c.drawRect(rect, renderPaint);
                    }else{
                        if(itemH<miniH){
                            // A short body is grown evenly: a 2 px body against a 6 px minimum
                            // gains 2 px above and 2 px below, reaching 6 px.
                            float disH = Math.abs(itemH-miniH)/2;
                            rect = new RectF(bodyBuffer[0],bodyBuffer[3]-disH,bodyBuffer[2],bodyBuffer[1]+disH);
                        }
                        c.drawRoundRect(rect, w, w, renderPaint);
                    }


                } else if (open < close) {
                    
                    if (mCandleDataSet.getDecreasingColor() == 1122867){
                        renderPaint.setColor(mCandleDataSet.getColor(j));
                    }else{
                        renderPaint.setColor(mCandleDataSet.getDecreasingColor());
                    }

                    renderPaint.setStyle(mCandleDataSet.getDecreasingPaintStyle());
                    // Close lies above open here, so the top and bottom indices are swapped
                    // compared with the branch above.
                    RectF rect = new RectF(bodyBuffer[0],bodyBuffer[1],bodyBuffer[2],bodyBuffer[3]);
                    if(barRound == 0) {
                        c.drawRect(rect, renderPaint);
                    }else{
                        if(itemH<miniH){
                            float disH = Math.abs(itemH-miniH)/2;
                            rect = new RectF(bodyBuffer[0],bodyBuffer[1]-disH,bodyBuffer[2],bodyBuffer[3]+disH);
                        }
                        c.drawRoundRect(rect, w, w, renderPaint);
                    }

                } else {

                    if (mCandleDataSet.getNeutralColor() == 1122867){
                        renderPaint.setColor(mCandleDataSet.getColor(j));
                    }else{
                        renderPaint.setColor(mCandleDataSet.getNeutralColor());
                    }
                    if(barRound == 0) {
                        // Without rounding, a flat candle is a horizontal line at the open price
                        // across the body width.
                        c.drawLine(
                                bodyBuffer[0],
                                bodyBuffer[1],
                                bodyBuffer[2],
                                bodyBuffer[3],
                                renderPaint);
                    }else{
                        if (mCandleDataSet.getDecreasingColor() == 1122867){
                            renderPaint.setColor(mCandleDataSet.getColor(j));
                        }else{
                            renderPaint.setColor(mCandleDataSet.getDecreasingColor());
                        }
                        renderPaint.setStyle(Paint.Style.FILL);
                        // With rounding, a flat candle becomes a filled bar exactly miniH tall,
                        // centred on the price.
                        float disH = miniH/2;
                        RectF rect = new RectF(bodyBuffer[0],bodyBuffer[1]-disH,bodyBuffer[2],bodyBuffer[3]+disH);
                        c.drawRoundRect(rect, w, w, renderPaint);
                    }
                }

            } else {

                // Without candle bars each entry becomes a vertical high-low line, an open tick
                // reaching left to xPos and a close tick reaching right from it.
                lowerBuffer[0] = xPos;
                lowerBuffer[1] = high * phaseY;
                lowerBuffer[2] = xPos;
                lowerBuffer[3] = low * phaseY;

                openCloseBuffer[0] = xPos - 0.5f + barSpace;
                openCloseBuffer[1] = open * phaseY;
                openCloseBuffer[2] = xPos;
                openCloseBuffer[3] = open * phaseY;

                upperBuffer[0] = xPos + 0.5f - barSpace;
                upperBuffer[1] = close * phaseY;
                upperBuffer[2] = xPos;
                upperBuffer[3] = close * phaseY;


                trans.pointValuesToPixel(lowerBuffer);
                trans.pointValuesToPixel(openCloseBuffer);
                trans.pointValuesToPixel(upperBuffer);

                int color;
                
                // Same choice of color by direction as the candle branch, with 1122867 again
                // falling back to getColor(j).
                if (open > close){
                    color = mCandleDataSet.getIncreasingColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getIncreasingColor();
                }else if (open < close){
                    color = mCandleDataSet.getDecreasingColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getDecreasingColor();
                }else {
                    color = mCandleDataSet.getNeutralColor() == 1122867 ? mCandleDataSet.getColor(j) : mCandleDataSet.getNeutralColor();
                }

                renderPaint.setColor(color);

                c.drawLine(
                        lowerBuffer[0],
                        lowerBuffer[1],
                        lowerBuffer[2],
                        lowerBuffer[3],
                        renderPaint);
                c.drawLine(
                        openCloseBuffer[0],
                        openCloseBuffer[1],
                        openCloseBuffer[2],
                        openCloseBuffer[3],
                        renderPaint);
                c.drawLine(
                        upperBuffer[0],
                        upperBuffer[1],
                        upperBuffer[2],
                        upperBuffer[3],
                        renderPaint);
            }
        }
    }

    /** 高亮线 */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {

        CandleData candleData = chart.getCandleData();

        for (Highlight high : indices) {

            ICandleDataSet set = (ICandleDataSet) candleData.getDataSetByIndex(high.getDataSetIndex());

            // Sets that are missing or have highlighting turned off are skipped without drawing.
            if (set == null || !set.isHighlightEnabled())
                continue;

            CandleEntry e = (CandleEntry) set.getEntryForXValue(high.getX(), high.getY());

            if (!isInBoundsX(e, set))
                continue;

            // The marker sits halfway between low and high: low 10 and high 20 give 15 before
            // pixel conversion, both already scaled by phaseY.
            float lowValue = e.getLow() * animator.getPhaseY();
            float highValue = e.getHigh() * animator.getPhaseY();
            float y = (lowValue + highValue) / 2f;

            float[] pix = new float[]{e.getX(), y};
            chart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pix);

            // Records the pixel position on the highlight before drawMarker draws the lines at the
            // same point.
            high.setDraw(pix[0], pix[1]);

            // draw the lines
            drawMarker(c, pix[0], pix[1], set);
        }
    }

    @Override
    public void drawValues(Canvas c) {

        // if values are drawn
        if (isReady(chart)) {

            List<ICandleDataSet> dataSets = chart.getCandleData().getDataSets();

            for (int i = 0; i < dataSets.size(); i++) {

                ICandleDataSet dataSet = dataSets.get(i);

                // Sets that may not show values, or that have no entries, are skipped before any
                // style or pooled point is set up.
                if (!isDrawingValuesAllowed(dataSet)
                        || dataSet.getEntryCount() < 1)
                    continue;
                
                applyValueTextStyle(dataSet);

                ChartRenderer trans = chart.getTransformer(dataSet.getAxisDependency());

                // calculate the text position
                xBounds.set(chart, dataSet);

                // Interleaved x,y pixel pairs for the visible entries, read two at a time below.
                float[] positions = trans.generateTransformedValuesCandle(dataSet, animator.getPhaseX(), animator.getPhaseY(), xBounds.min, xBounds.max);
                
                float yOffset = Utils.convertDpToPixel(5.f);
                
                IValueFormatter formatter = dataSet.getValueFormatter();
                
                // A pooled copy of the icons offset, converted to pixels, that is recycled once
                // after this set's loop.
                MPPointF iconsOffset = MPPointF.getInstance(dataSet.getIconsOffset());
                iconsOffset.x = Utils.convertDpToPixel(iconsOffset.x);
                iconsOffset.y = Utils.convertDpToPixel(iconsOffset.y);

                for (int j = 0; j < positions.length; j += 2) {
                    
                    float x = positions[j];
                    float y = positions[j + 1];
                    
                    // The first position past the right edge ends the loop for this set.
                    if (!viewPortHandler.isInBoundsRight(x))
                        break;

                    // make sure the lines don't do shitty things outside
                    // bounds
                    if (!viewPortHandler.isInBoundsLeft(x) || !viewPortHandler.isInBoundsY(y))
                        continue;
                    
                    // Maps the pair back to its entry: j 4 gives idx 2, meaning the entry at
                    // xBounds.min + 2; the text color is looked up by this relative idx.
                    int idx = j / 2;
                    
                    CandleEntry entry = (CandleEntry) dataSet.getEntryForIndex(xBounds.min + idx);
                    
                    if (dataSet.isDrawValuesEnabled()) {
                        // Labels are drawn 5 dp above the entry's pixel y.
                        drawValue(c, formatter.getFormattedValue(entry), x, y - yOffset, dataSet.getValueTextColor(idx));
                    }
                    
                    if (entry.getIcon() != null && dataSet.isDrawIconsEnabled()) {
                        
                        Drawable icon = entry.getIcon();
                        
                        Utils.drawImage(c, icon, (int) (x + iconsOffset.x), (int) (y + iconsOffset.y), icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    }
                }

                MPPointF.recycleInstance(iconsOffset);
            }
        }
    }

    public void drawValue(Canvas c, String valueText, float x, float y, int color) {
        // valuePaint is shared by every label, so its color is set before each draw.
        valuePaint.setColor(color);
        c.drawText(valueText, x, y, valuePaint);
    }

    @Override
    public void drawExtras(Canvas c) {}
}
