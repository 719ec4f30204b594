/*
 * Holds the result screen's views, looked up once by id so callers need not search the tree again.
 * The constructor takes an already inflated root; inflate inflates fragment_result, adds it to
 * parent only when asked, and wraps its root.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.custom.CustomSeekBar;
import com.github.mikephil.charting.charts.LineChart;

/**
 * Holds the views of fragment_result.
 */
public final class FragmentResultBinding {
    public final RelativeLayout rootView;
    public final Toolbar toolbar;
    public final TextView textHeartRate, textAfterEx, textBeforeEx, textRest, textHeavyEx, bpmText, dateText;
    public final EditText nameInput;
    public final ImageButton btnBeforeEx, btnAfterEx, btnHeartRate, btnRest, btnHeavyEx;
    public final RelativeLayout resultLayout;
    public final FrameLayout progressLayout;
    public final LineChart chart;
    /**
     * Typed as a plain View, so any view class may carry the content_layout id.
     */
    public final View contentLayout;
    public final LinearLayout adContainer;
    public final CustomSeekBar seekBar;

    /**
     * Each lookup is cast to its field's type, so a view of another class under one of these ids
     * throws ClassCastException here.
     */
    public FragmentResultBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // findViewById searches the root and all its descendants and gives null for an id the
        // layout lacks, leaving that field null.
        toolbar = rootView.findViewById(R.id.toolbar);
        textHeartRate = rootView.findViewById(R.id.text_heart_rate);
        textAfterEx = rootView.findViewById(R.id.text_after_ex);
        textBeforeEx = rootView.findViewById(R.id.text_before_ex);
        textRest = rootView.findViewById(R.id.text_rest);
        textHeavyEx = rootView.findViewById(R.id.text_heavy_ex);
        bpmText = rootView.findViewById(R.id.bpm_text);
        dateText = rootView.findViewById(R.id.date_text);
        nameInput = rootView.findViewById(R.id.name_input);
        btnBeforeEx = rootView.findViewById(R.id.btn_before_ex);
        btnAfterEx = rootView.findViewById(R.id.btn_after_ex);
        btnHeartRate = rootView.findViewById(R.id.btn_heart_rate);
        btnRest = rootView.findViewById(R.id.btn_rest);
        btnHeavyEx = rootView.findViewById(R.id.btn_heavy_ex);
        resultLayout = rootView.findViewById(R.id.result_layout);
        progressLayout = rootView.findViewById(R.id.progress_layout);
        chart = rootView.findViewById(R.id.chart);
        contentLayout = rootView.findViewById(R.id.content_layout);
        adContainer = rootView.findViewById(R.id.ad_container);
        seekBar = rootView.findViewById(R.id.seek_bar);
    }

    public static FragmentResultBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attach false the layout's own root comes back, not parent, which the RelativeLayout
        // cast needs.
        View root = inflater.inflate(R.layout.fragment_result, parent, false);
        // parent may be null only when attachToParent is false.
        if (attachToParent) {
            parent.addView(root);
        }
        // The root element of fragment_result must be a RelativeLayout.
        return new FragmentResultBinding((RelativeLayout) root);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }
}
