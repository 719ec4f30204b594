/*
 * Paints coloured horizontal bands behind the standard seek bar, one band per segment, each as
 * wide as its percentage of the view width, and then lets the base class draw on top. Segments are
 * supplied through setSegments. While the list is null or empty, onDraw draws nothing, not even
 * the base seek bar.
 */
package com.garteno.heartrate.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;

import shared.SeekBarBase;
import shared.SeekBarSegment;

public class CustomSeekBar extends SeekBarBase {
    /**
     * Kept by reference from setSegments; changes show only on the next draw.
     */
    public ArrayList<SeekBarSegment> segments;

    @Override
    public void onDraw(Canvas c) {
        if (segments != null && segments.size() > 0) {
            int totalWidth = getWidth();
            int thumbTotalHeight = getHeight();
            // Each band is inset from the top and bottom by half of the thumb offset.
            int thumbHalfHeight = getThumbOffset();
            int offsetX = 0;

            for (int i = 0; i < segments.size(); i++) {
                SeekBarSegment segment = segments.get(i);
                Paint p = new Paint();
                // colorRes is resolved as a colour resource id, and a new Paint is made for each
                // segment on every draw.
                p.setColor(getResources().getColor(segment.colorRes));

                // the segment's share is a percentage of the full width
                int newRight = offsetX + (int) (segment.progressPercent * totalWidth / 100.0F);

                // The last band is stretched to the full width to absorb rounding and any
                // shortfall. For example, at width 1000 with 30, 30 and 30 percent, the right
                // edges are 300 and 600, and the last is forced from 900 to 1000.
                if (i == segments.size() - 1 && newRight != totalWidth) {
                    newRight = totalWidth;
                }

                Rect r = new Rect();
                r.set(offsetX, thumbHalfHeight / 2, newRight, thumbTotalHeight - thumbHalfHeight / 2);
                c.drawRect(r, p);

                offsetX = newRight;
            }

            super.onDraw(c);
        }
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context) {
        super(context);
    }

    /**
     * Does not call invalidate, so the new segments appear on the next redraw.
     */
    public void setSegments(ArrayList<SeekBarSegment> segments) {
        this.segments = segments;
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
