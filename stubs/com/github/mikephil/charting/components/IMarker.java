package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Stand-in for MPAndroidChart's IMarker (the library is not served here): what a chart draws at
 * its chosen entry.
 */
public interface IMarker {
    /**
     * Where the marker's top left goes, relative to the entry's point.
     */
    MPPointF getOffset();

    /**
     * Called before each draw with the chosen entry.
     */
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}
