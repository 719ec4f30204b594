/*
 * Shows one label from a caller-supplied list in a chart marker, picked by the highlighted entry's
 * x. setValues replaces the list. The chart library calls refreshContent, then places the view
 * using getOffset.
 */
package core;

import android.content.Context;
import android.widget.TextView;

import com.garteno.heartrate.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The history chart's marker: shows the text given for the chosen slot (its x index), centred
 * above it.
 */
public class ChartMarkerView extends MarkerView {
    public final TextView content;
    public List<String> values = new ArrayList<>();

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = findViewById(R.id.marker_text);
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's x is cast to int, so x 3.7 reads values.get(3). The list must hold an index
        // for every x the chart can highlight, or get throws.
        content.setText(values.get((int) e.getX()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moving left by half the width and up by the full height puts the view's bottom centre on
        // the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
