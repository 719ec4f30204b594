/*
 * Binds the fragment_history layout to typed fields. inflate builds the view tree and hands it to
 * bind, which looks up all ten required children by id and wraps them, together with the root cast
 * to LinearLayout, in a holder of final fields. If any child is missing, bind throws instead of
 * returning a partial binding.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garteno.heartrate.R;
import com.github.mikephil.charting.charts.LineChart;

public final class HistoryBinding {
    public final LinearLayout root;
    public final Button exportButton;
    public final Button filterCloseButton;
    public final LinearLayout chartContainer;
    public final RelativeLayout exportLayout;
    public final ImageView filterIcon;
    public final TextView filterMessage;
    public final RelativeLayout filterLayout;
    public final LineChart lineChart;
    public final ExpandableListView listGrid;
    public final FrameLayout noHistoryView;

    public HistoryBinding(LinearLayout rootView, Button exportButton, Button filterCloseButton, LinearLayout chartContainer, RelativeLayout exportLayout, ImageView filterIcon, TextView filterMessage, RelativeLayout filterLayout, LineChart lineChart, ExpandableListView listGrid, FrameLayout noHistoryView) {
        this.root = rootView;
        this.exportButton = exportButton;
        this.filterCloseButton = filterCloseButton;
        this.chartContainer = chartContainer;
        this.exportLayout = exportLayout;
        this.filterIcon = filterIcon;
        this.filterMessage = filterMessage;
        this.filterLayout = filterLayout;
        this.lineChart = lineChart;
        this.listGrid = listGrid;
        this.noHistoryView = noHistoryView;
    }

    public LinearLayout getRoot() {
        return this.root;
    }

    public static HistoryBinding inflate(LayoutInflater inflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflating with attachToParent false and adding the view afterwards means the returned
        // view is always the layout root, which bind expects. viewGroup must be non-null when
        // attachToParent is true.
        View view = inflater.inflate(R.layout.fragment_history, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    public static HistoryBinding bind(View view) {
        // Lookups run in a fixed order, and id always holds the id of the latest one, so the first
        // null result falls through with id naming that view. For example, if filter_icon is
        // absent, the first four lookups succeed, id is left at R.id.filter_icon, and the error
        // names it even if later views are also missing.
        int id = R.id.btn_export;
        Button exportButton = (Button) ViewBindings.findChildViewById(view, id);
        if (exportButton != null) {
            id = R.id.btn_filter_close;
            Button filterCloseButton = (Button) ViewBindings.findChildViewById(view, id);
            if (filterCloseButton != null) {
                id = R.id.chart_container;
                LinearLayout chartContainer = (LinearLayout) ViewBindings.findChildViewById(view, id);
                if (chartContainer != null) {
                    id = R.id.export_rl;
                    RelativeLayout exportLayout = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                    if (exportLayout != null) {
                        id = R.id.filter_icon;
                        ImageView filterIcon = (ImageView) ViewBindings.findChildViewById(view, id);
                        if (filterIcon != null) {
                            id = R.id.filter_message;
                            TextView filterMessage = (TextView) ViewBindings.findChildViewById(view, id);
                            if (filterMessage != null) {
                                id = R.id.filter_rl;
                                RelativeLayout filterLayout = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                if (filterLayout != null) {
                                    id = R.id.line_chart;
                                    LineChart lineChart = (LineChart) ViewBindings.findChildViewById(view, id);
                                    if (lineChart != null) {
                                        id = R.id.list_grid;
                                        ExpandableListView listGrid = (ExpandableListView) ViewBindings.findChildViewById(view, id);
                                        if (listGrid != null) {
                                            id = R.id.no_history_tv;
                                            FrameLayout noHistoryView = (FrameLayout) ViewBindings.findChildViewById(view, id);
                                            if (noHistoryView != null) {
                                                // The root view is cast to LinearLayout, so a layout
                                                // whose root is another type throws
                                                // ClassCastException here.
                                                return new HistoryBinding((LinearLayout) view, exportButton, filterCloseButton, chartContainer, exportLayout, filterIcon, filterMessage, filterLayout, lineChart, listGrid, noHistoryView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message ends with the resource name of the missing id, such as one ending in
        // "id/filter_icon". Throwing here means callers never receive a partly bound holder.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
