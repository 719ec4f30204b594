/*
 * Seek bar that paints a row of coloured bands behind the standard seek bar drawing, one band per
 * ColorRange in segments. Each band's width is its percent of the view width.
 */
package com.garteno.heartrate.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.core.ColorRange;

public class CustomSeekBar extends AppCompatSeekBar {

    public ArrayList segments;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas c) {

        // With null or empty segments nothing is drawn, including the default seek bar.
        if(segments != null && segments.size() > 0) {

            int totalWidth = getWidth();

            int left = 0;
            int height = this.getHeight();

            int offset = getThumbOffset();

            for(int i = 0; i < segments.size(); i++) {

                ColorRange range = (ColorRange) segments.get(i);

                //Create the paint for this region.
                Paint builder = new Paint();
                builder.setColor(getResources().getColor(range.colorRes));

                // The cast truncates. On a 301 px bar with two 50% ranges, each band gets 150 px,
                // leaving 1 px that the last-band check below fills.
                int width = (int)(((float)totalWidth)*range.percent/100);

                int right = left+width;

                if (i == (segments.size() - 1) && right != totalWidth) {
                    right = totalWidth;
                }

                Rect rect = new Rect();

                // Bands are inset vertically by half the thumb offset at top and bottom.
                rect.set(left, offset /2, right, height - (offset / 2));
                c.drawRect(rect, builder);

                left += width;
            }
            // Drawn after the bands so the track and thumb sit on top.
            super.onDraw(c);
        }
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores the list without invalidating the view, so the new bands appear on the next draw.
     */
    public void setSegments(final ArrayList segments) {

        this.segments = segments;
    }
}
