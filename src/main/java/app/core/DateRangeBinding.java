/*
 * Holds the export dialog's views, found once by id among the root's descendants so callers need
 * not look them up again; inflate makes the root and wraps it.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.garteno.heartrate.R;

/**
 * Binding of R.layout.fragment_date_range, the export dialog: format, range and Generate.
 */
public final class DateRangeBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;
    public final Button pdfButton;
    public final Button csvButton;
    public final TextView fileTypeDesc;
    public final Button lastWeekButton;
    public final Button lastMonthButton;
    public final Button lastYearButton;
    public final Button customButton;
    public final Button startDateButton;
    public final TextView startDateText;
    public final Button endDateButton;
    public final TextView endDateText;
    public final Button generateButton;

    /**
     * Takes an already inflated root; the lookups below inflate nothing.
     */
    public DateRangeBinding(LinearLayout root) {
        this.root = root;
        // findChildViewById gives null for an id absent from the layout, and the field then stays
        // null.
        this.toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
        this.pdfButton = ViewBindings.findChildViewById(root, R.id.btn_pdf);
        this.csvButton = ViewBindings.findChildViewById(root, R.id.btn_csv);
        this.fileTypeDesc = ViewBindings.findChildViewById(root, R.id.file_type_desc);
        this.lastWeekButton = ViewBindings.findChildViewById(root, R.id.btn_option_last_week);
        this.lastMonthButton = ViewBindings.findChildViewById(root, R.id.btn_option_last_month);
        this.lastYearButton = ViewBindings.findChildViewById(root, R.id.btn_option_last_year);
        this.customButton = ViewBindings.findChildViewById(root, R.id.btn_option_custom);
        this.startDateButton = ViewBindings.findChildViewById(root, R.id.btn_start_date);
        this.startDateText = ViewBindings.findChildViewById(root, R.id.start_date_text);
        this.endDateButton = ViewBindings.findChildViewById(root, R.id.btn_end_date);
        this.endDateText = ViewBindings.findChildViewById(root, R.id.end_date_text);
        this.generateButton = ViewBindings.findChildViewById(root, R.id.btn_generate);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static DateRangeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout's own root rather than parent, which the
        // cast below needs; the view is then added by hand when asked.
        View view = inflater.inflate(R.layout.fragment_date_range, parent, false);
        // parent may be null only when attachToParent is false.
        if (attachToParent) {
            parent.addView(view);
        }
        // The layout's root element must be a LinearLayout, or this cast throws
        // ClassCastException.
        return new DateRangeBinding((LinearLayout) view);
    }
}
