/*
 * Holds the views of the history chart layout in final fields, built once by bind. bind looks each
 * view up by id under the inflated root. inflate creates the layout without a parent and hands the
 * root to bind, so the caller gets every view from one lookup pass.
 */
package core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.custom.SegmentedGroup;
import com.github.mikephil.charting.charts.CombinedChart;

/**
 * The views of R.layout.activity_history_chart, as a view binding gives them.
 */
public final class HistoryChartBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;
    public final SegmentedGroup segmentGroup;
    public final Button previousDayButton;
    public final TextView summaryText;
    public final Button nextDayButton;
    public final CombinedChart chart;
    public final FrameLayout loadingLayout;

    public HistoryChartBinding(LinearLayout root, Toolbar toolbar, SegmentedGroup segmentGroup, Button previousDayButton, TextView summaryText, Button nextDayButton, CombinedChart chart, FrameLayout loadingLayout) {
        this.root = root;
        this.toolbar = toolbar;
        this.segmentGroup = segmentGroup;
        this.previousDayButton = previousDayButton;
        this.summaryText = summaryText;
        this.nextDayButton = nextDayButton;
        this.chart = chart;
        this.loadingLayout = loadingLayout;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static HistoryChartBinding inflate(LayoutInflater inflater) {
        // The null parent with attach false leaves the root unattached, so the caller must add
        // getRoot() to the screen itself.
        return bind(inflater.inflate(R.layout.activity_history_chart, null, false));
    }

    public static HistoryChartBinding bind(View view) {
        // The layout's root must be a LinearLayout, or this cast throws. An id missing from the
        // layout leaves its field null.
        return new HistoryChartBinding((LinearLayout) view,
                view.findViewById(R.id.toolbar),
                view.findViewById(R.id.segment_group),
                view.findViewById(R.id.previousday_btn),
                view.findViewById(R.id.summary_text),
                view.findViewById(R.id.nextday_btn),
                view.findViewById(R.id.chart),
                view.findViewById(R.id.loading_layout));
    }
}
