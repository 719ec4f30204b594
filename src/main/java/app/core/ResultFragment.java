/*
 * Shows one heart-rate measurement in a full-screen dialog with its bpm, time, a gauge, a chart of
 * its readings, a note field and five state buttons, and lets the user save, delete or share it.
 * onCreateView binds the views and reads the record from the "TEST_DATA" argument. It then either
 * draws the record at once or first loads its readings in LoadDataTask, and showRecord fills the
 * views. The record id drives the flow: -1 marks a record not yet stored, which saveRecord
 * inserts, while a positive id is updated or deleted. Database work runs on
 * AppDatabase.databaseExecutor, and each close path reports a result code to the target fragment
 * via finishWithResult before dismissing.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.custom.CustomSeekBar;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * binding is set in onCreateView and cleared in onDestroyView, so methods that read it, such as
 * captureView, loadBannerAd and showRecord, must run while the view exists.
 */
public final class ResultFragment extends BaseFragment<ResultPresenter, Object> {
    public final String tag = ResultFragment.class.getSimpleName();
    public final int requestCode = 9991;
    public FragmentResultBinding binding;
    public Toolbar toolbar;
    public TextView bpmText, dateText, textBeforeEx, textAfterEx, textHeartRate, textRest, textHeavyEx;
    public ImageButton btnBeforeEx, btnAfterEx, btnHeartRate, btnRest, btnHeavyEx;
    public EditText nameInput;
    public RelativeLayout resultLayout;
    public LineChart chart;
    /**
     * Data last built by drawChart; LoadDataTask clears its values before fetching readings, so
     * old values are dropped before a reload.
     */
    public LineData lineData = null;
    public final Typeface typeface = Typeface.DEFAULT;
    /**
     * Compared against st_rest, st_after_ex, heartrate, st_before_ex and st_heavy_ex in
     * markSelectedGrey and updateStateViews. showRecord overwrites it with the record's type, and
     * saveRecord stores whatever it holds at save time. Any other value leaves every button and
     * label unchanged.
     */
    public String exerciseState = "heartrate";
    /**
     * Visible while data loads; showRecord hides it and reveals resultLayout.
     */
    public FrameLayout progressLayout = null;
    /**
     * Looked up after the menu is inflated. While the record id is -1 it acts as a save action,
     * and disableDeleteItem hides it after an insert.
     */
    public MenuItem deleteMenuItem = null;
    @Inject
    HeartRateRepository repository;
    @Inject
    SettingsStore settings;
    /**
     * Supplies dpToPx and the premium and export checks used for the ad layout and the chart
     * range.
     */
    @Inject
    ExportHelper deviceUtils;
    /**
     * Handed to the base class through getPresenterFactory.
     */
    @Inject
    AdLoaderFactory presenterFactory;
    /**
     * Current banner, or null until loadBannerAd runs; paused, resumed and destroyed along with
     * the fragment.
     */
    public AdView adView;
    /**
     * Runs on the looper of the thread that constructed the fragment, so work on the database
     * executor posts here to close the dialog. Messages arrive delayed: 100 ms after a delete, 150
     * ms after the done action.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 2 follows a delete and reports 6803. Message 9991 follows the name field's
            // done action and reports 106. Both then call dismiss().
            switch (msg.what) {
                case 2:
                    finishWithResult(6803);
                    dismiss();
                    break;
                case 9991:
                    finishWithResult(106);
                    dismiss();
                    break;
            }
            return true;
        }
    });
    /**
     * Record shown by this dialog; id -1 means not yet stored. saveRecord replaces it with the
     * inserted copy once the insert returns an id, so later saves take the update path.
     */
    public HeartRateRecord currentRecord;

    /**
     * The injected fields stay null until this has run.
     */
    @Override
    public void setupComponent(AppComponent appComponent) {
        DaggerResultComponent.builder()
                .appComponent(appComponent)
                .resultModule(new ResultModule())
                .build()
                .inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if called before the dialog is created, which is why it sits
        // in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because captureView, loadBannerAd and showRecord read it later;
        // onDestroyView clears it.
        binding = FragmentResultBinding.inflate(inflater, container, false);
        RelativeLayout rootView = binding.getRoot();
        toolbar = binding.toolbar;
        textHeartRate = binding.textHeartRate;
        textAfterEx = binding.textAfterEx;
        textBeforeEx = binding.textBeforeEx;
        textRest = binding.textRest;
        textHeavyEx = binding.textHeavyEx;
        nameInput = binding.nameInput;
        bpmText = binding.bpmText;
        dateText = binding.dateText;
        btnBeforeEx = binding.btnBeforeEx;
        btnAfterEx = binding.btnAfterEx;
        btnHeartRate = binding.btnHeartRate;
        btnRest = binding.btnRest;
        btnHeavyEx = binding.btnHeavyEx;
        // Cleared again in onPause() and set again in onResume().
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resultLayout = binding.resultLayout;
        resultLayout.setVisibility(View.INVISIBLE);
        progressLayout = binding.progressLayout;
        progressLayout.setVisibility(View.VISIBLE);
        // Share captures the content view and sends it. The delete item saves instead while the
        // record is unsaved (id -1); otherwise it asks for confirmation first.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.share_menu) {
                    shareResult();
                } else if (id == R.id.delete_menu) {
                    // An unsaved record has no row to delete, so the item inserts it; onCreateView
                    // retitles the item as save for this case.
                    if (currentRecord != null && currentRecord.getId() == -1) {
                        saveRecord(currentRecord);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.history_rem_title);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Checked again at click time because currentRecord can be
                                // replaced after an insert; ids of 0 or below are never passed to
                                // deleteRecord.
                                if (currentRecord != null && currentRecord.getId() > 0) {
                                    deleteRecord(currentRecord.getId());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                }
                return true;
            }
        });
        // deleteMenuItem can only be looked up once the menu has been inflated.
        toolbar.inflateMenu(R.menu.result_menu);
        deleteMenuItem = toolbar.getMenu().findItem(R.id.delete_menu);
        deleteMenuItem.setIcon(
                new IconicsDrawable(requireContext()).icon(GoogleMaterial.Icon.gmd_delete)
                        .color(Color.WHITE)
                        .sizeDp(20)
        );
        toolbar.setTitle(getActivity().getString(R.string.result_message));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back from the toolbar saves only a stored record whose note differs from the
                // field, ignoring case; note "Run" with field "run" skips the save. A null note
                // never equals the text, so it always saves. Unsaved records (id -1) close without
                // saving. The close then reports 106.
                if (currentRecord != null && currentRecord.getId() != -1) {
                    if (!nameInput.getText().toString()
                            .equalsIgnoreCase(currentRecord.getNote())) {
                        saveRecord(currentRecord);
                    }
                }
                finishWithResult(106);
                dismiss();
            }
        });
        // Sizes the state buttons and labels from the screen width, so the fields above must
        // already be bound.
        resizeButtons();
        // The chart is assigned and styled before any drawChart call, which returns early while
        // chart is null.
        chart = binding.chart;
        styleChart(chart);
        // With no arguments or no record, the progress layout stays visible and nothing is drawn.
        if (getArguments() != null) {
            currentRecord = (HeartRateRecord) getArguments().getSerializable("TEST_DATA");
            if (currentRecord != null) {
                // Unsaved records turn the delete item into a save item with a save icon.
                if (currentRecord.getId() == -1) {
                    if (deleteMenuItem != null) {
                        deleteMenuItem.setTitle(R.string.result_save);
                        deleteMenuItem.setIcon(new IconicsDrawable(requireContext())
                                .icon(GoogleMaterial.Icon.gmd_save)
                                .color(Color.WHITE).sizeDp(20));
                    }
                }
                // Readings that came with the record are drawn at once. A stored record without
                // readings fetches them in LoadDataTask, which draws when done. An unsaved record
                // with null readings gets no chart.
                if (currentRecord.getReadings() != null && currentRecord.getReadings().size() > 0) {
                    drawChart(currentRecord);
                }
                if (currentRecord.getReadings() == null && currentRecord.getId() != -1) {
                    LoadDataTask task = new LoadDataTask();
                    task.execute("");
                }
                // showRecord runs only while ExportHelper.isFragmentActive holds for this
                // fragment; otherwise the result views stay hidden.
                if (ExportHelper.isFragmentActive(this)) {
                    showRecord(currentRecord);
                }
            }
        }
        // Room for ads is made only when the host is an AdBaseActivity whose consent manager
        // allows ad requests.
        FragmentActivity activity = getActivity();
        if (activity instanceof AdBaseActivity) {
            if (((AdBaseActivity) activity).consentManager.canRequestAds()) {
                adjustLayoutForAds();
            }
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The hardware back key follows the same save-if-note-changed rule as the toolbar's
            // navigation button. Returning false leaves the event unconsumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (currentRecord != null && currentRecord.getId() != -1) {
                                if (!nameInput.getText().toString()
                                        .equalsIgnoreCase(currentRecord.getNote())) {
                                    saveRecord(currentRecord);
                                }
                            }
                            finishWithResult(106);
                            dismiss();
                            break;
                    }
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The banner is destroyed first, and the binding is then nulled so no view is held after
        // the hierarchy is gone.
        if (adView != null) {
            adView.destroy();
        }
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Banner and screen-on flag are released before the fragment pauses; onResume restores
        // both after super.onResume.
        if (adView != null) {
            adView.pause();
        }
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public AdLoaderFactory getPresenterFactory() {
        return presenterFactory;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must come before content is set on the window, so it is done on the
        // freshly created dialog. Pan mode shifts the window so the focused note field stays
        // visible when the keyboard opens.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;
        return dialog;
    }

    public void deleteRecord(final long id) {
        // Runs off the main thread. If the fragment is no longer active it skips the delete;
        // otherwise it deletes the row and queues message 2.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ExportHelper.isFragmentActive(ResultFragment.this)) {
                    return;
                }
                repository.delete(id);
                Message msg = Message.obtain();
                msg.what = 2;
                handler.sendMessageDelayed(msg, 100);
            }
        });
    }

    public final Bitmap captureView() {
        // Renders contentLayout through its drawing cache, turning the cache on just long enough
        // to build a bitmap and then restoring the flag the view had.
        View v1 = binding.contentLayout;
        boolean isDrawingCacheEnabled = v1.isDrawingCacheEnabled();
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(isDrawingCacheEnabled);
        return bitmap;
    }

    public final AdSize adSizeForWidth(float width) {
        // Converts a pixel width to dp for the adaptive banner. A width of 0, as before the
        // container is laid out, falls back to the screen width. For example, 1080 px at density
        // 2.75 gives (int) 392.7 = 392 dp.
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = width;
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth);
    }

    public final String createFileName() {
        // Calendar.MONTH counts from 0 and HOUR uses a 12-hour clock. Hour, minute and second are
        // joined with no separator or padding, so 3:07:09 gives 379. File.createTempFile adds its
        // own random part, so equal prefixes still give distinct files.
        Calendar c = Calendar.getInstance();
        String sc = "" + c.get(Calendar.YEAR) + "_" + c.get(Calendar.MONTH) + "_" +
                c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.HOUR) +
                c.get(Calendar.MINUTE) + c.get(Calendar.SECOND);
        return "Hrp_" + sc;
    }

    public final void adjustLayoutForAds() {
        // Premium users get no banner and keep the full chart.
        if (deviceUtils.isPremiumUser()) {
            return;
        }
        // Worked cases: height 800 by width 480 (ratio 1.67) keeps the chart at a 100 dp minimum;
        // 1280 by 800 (ratio 1.6) hides it; 1920 by 1080 (ratio 1.78, height over 960) leaves it
        // untouched.
        int screenHeight = ExportHelper.screenHeight;
        float ratio = (float) screenHeight / ExportHelper.screenWidth;
        // make room for the banner: shrink the chart on small tall screens, hide it on wide ones
        if (screenHeight <= 960 && ratio >= 1.66) {
            int minimumHeight = deviceUtils.dpToPx(100);
            chart.setMinimumHeight(minimumHeight);
        } else if (ratio < 1.66) {
            chart.setVisibility(View.GONE);
        }
        // The banner is requested only when isExportAllowed is true; the chart changes above apply
        // either way.
        if (deviceUtils.isExportAllowed()) {
            loadBannerAd();
        }
    }

    public final void drawChart(HeartRateRecord record) {
        // Callers check that readings are non-null and non-empty. The list is copied, so reversing
        // and sorting leave the record's own list unchanged.
        List<Double> readings = record.getReadings();
        List<Double> dataList = new ArrayList<Double>(readings);
        List<Entry> entries = new ArrayList<Entry>();
        List<String> labels = new ArrayList<String>();
        int length = dataList.size();
        if (length == 0) {
            return;
        }
        if (chart == null) {
            return;
        }
        LineDataSet dataSet = null;
        // Readings are reversed and negated, so x runs from the last reading to the first and
        // higher readings plot lower. For example, readings 70, 80, 75 become entries (0,-75),
        // (1,-80), (2,-70).
        Collections.reverse(dataList);
        for (int i = 0; i < dataList.size(); i++) {
            float val = -dataList.get(i).floatValue();
            entries.add(new Entry(i, val));
            labels.add("" + i);
        }
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // Sorting happens after the entries are built and serves only the axis bounds; the entries
        // keep the reversed order.
        Collections.sort(dataList);
        // The y-axis spans the negated extremes with 2 units of margin. For 70, 80, 75 the top is
        // -(70-2) = -68 and the bottom is -(80+2) = -82, enclosing -80 to -70.
        float lowestValue = dataList.get(0).floatValue();
        chart.getAxisLeft().setAxisMaximum(-(lowestValue - 2));
        lowestValue = dataList.get(length - 1).floatValue();
        chart.getAxisLeft().setAxisMinimum(-(lowestValue + 2));
        // One smooth cubic line without values, circles or fill; styleLineData then sets the value
        // text style.
        dataSet = new LineDataSet(entries, "");
        dataSet.setLabel("");
        dataSet.setColor(Color.parseColor("#4cbe99"));
        dataSet.setLineWidth(1.8f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setDrawValues(false);
        dataSet.setCircleColor(Color.parseColor("#4cbe99"));
        dataSet.setCircleRadius(4f);
        dataSet.setDrawCircles(false);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawFilled(false);
        List<ILineDataSet> lineDataSetList = new ArrayList<ILineDataSet>();
        lineDataSetList.add(dataSet);
        lineData = new LineData(lineDataSetList);
        styleLineData(lineData);
        chart.setData(lineData);
        int lengthLabel = labels.size();
        boolean isPro = false;
        if (deviceUtils.isPremiumUser()) {
            isPro = true;
        }
        // A missing sample rate is written back onto the record as 30.
        if (record.getSampleRate() == null) {
            record.setSampleRate(30f);
        }
        // 120 points are visible, or 200 for a sample rate of 50 or a fully verified active pro
        // user. With 300 readings and range 120, 180 is passed below. With fewer readings than the
        // range, the value is negative.
        int range = 120;
        if (record.getSampleRate().floatValue() == 50.0f ||
                isPro) {
            range = 200;
        }
        // Min and max visible range are equal, which fixes the zoom. moveViewToX then scrolls
        // toward the right end, and animateX plays the line in over 1400 ms.
        chart.setVisibleXRange(range, range);
        chart.moveViewToX(lengthLabel - range);
        chart.animateX(1400, Easing.EaseInOutQuart);
    }

    public final void markSelectedGrey() {
        // Greys only the current state's button. Callers run it before exerciseState changes, so
        // the old selection is reset.
        if (exerciseState.equals("st_rest")) {
            btnRest.setBackgroundResource(R.drawable.round_button_grey);
        } else if (exerciseState.equals("st_after_ex")) {
            btnAfterEx.setBackgroundResource(R.drawable.round_button_grey);
        } else if (exerciseState.equals("heartrate")) {
            btnHeartRate.setBackgroundResource(R.drawable.round_button_grey);
        } else if (exerciseState.equals("st_before_ex")) {
            btnBeforeEx.setBackgroundResource(R.drawable.round_button_grey);
        } else if (exerciseState.equals("st_heavy_ex")) {
            btnHeavyEx.setBackgroundResource(R.drawable.round_button_grey);
        }
    }

    public final void saveRecord(final HeartRateRecord currentRecord) {
        // Runs on the database executor, and the parameter, not the field, decides the path. Id -1
        // inserts a new record built from its values plus the typed name and exerciseState. A
        // positive id updates only name and state, and any other id does nothing. Both active
        // paths report 6803 from the executor thread.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String newName = nameInput.getText().toString();
                // Stops once the fragment is detached, since getContext returns null then.
                if (getContext() == null) {
                    return;
                }
                if (currentRecord == null) {
                    return;
                }
                if (currentRecord.getId() == -1) {
                    HeartRateRecord record = new HeartRateRecord(currentRecord.getHeartRate(),
                            currentRecord.getTimestamp(),
                            currentRecord.getTimeCreated(),
                            newName,
                            exerciseState,
                            currentRecord.getReadings());
                    long id = repository.insert(record);
                    // Menu changes must happen on the main thread, so the item is hidden through a
                    // main-looper post, whatever id the insert returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            disableDeleteItem();
                        }
                    }); //main thread

                    // Only a real id replaces the field. If insert returns -1, the field keeps the
                    // unsaved record, so a later save tries the insert again.
                    if (id != -1) {
                        record.setId(id);
                        ResultFragment.this.currentRecord = record;
                    }
                    finishWithResult(6803);
                } else if (currentRecord.getId() > 0) {
                    repository.update(currentRecord.getId(), newName, exerciseState);
                    finishWithResult(6803);
                }
            }
        });
    }

    /**
     * Reports to the target fragment under its request code. This file uses 106 for a plain close
     * and 6803 after a save or delete.
     */
    public final void finishWithResult(int result) {
        // Delivered by a direct call to the target's onActivityResult, so it runs on whichever
        // thread calls this, including the database executor from saveRecord.
        Intent resultIntent = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), result, resultIntent);
    }

    public final void updateStateViews() {
        // Whitens the current state's button and shows only its label, hiding the other four;
        // markSelectedGrey undoes the button colour.
        if (exerciseState.equals("st_rest")) {
            btnRest.setBackgroundResource(R.drawable.round_button_white);
            textBeforeEx.setVisibility(View.INVISIBLE);
            textAfterEx.setVisibility(View.INVISIBLE);
            textHeartRate.setVisibility(View.INVISIBLE);
            textRest.setVisibility(View.VISIBLE);
            textHeavyEx.setVisibility(View.INVISIBLE);
        } else if (exerciseState.equals("st_after_ex")) {
            btnAfterEx.setBackgroundResource(R.drawable.round_button_white);
            textBeforeEx.setVisibility(View.INVISIBLE);
            textAfterEx.setVisibility(View.VISIBLE);
            textHeartRate.setVisibility(View.INVISIBLE);
            textRest.setVisibility(View.INVISIBLE);
            textHeavyEx.setVisibility(View.INVISIBLE);
        } else if (exerciseState.equals("heartrate")) {
            btnHeartRate.setBackgroundResource(R.drawable.round_button_white);
            textBeforeEx.setVisibility(View.INVISIBLE);
            textAfterEx.setVisibility(View.INVISIBLE);
            textHeartRate.setVisibility(View.VISIBLE);
            textRest.setVisibility(View.INVISIBLE);
            textHeavyEx.setVisibility(View.INVISIBLE);
        } else if (exerciseState.equals("st_before_ex")) {
            btnBeforeEx.setBackgroundResource(R.drawable.round_button_white);
            textBeforeEx.setVisibility(View.VISIBLE);
            textAfterEx.setVisibility(View.INVISIBLE);
            textHeartRate.setVisibility(View.INVISIBLE);
            textRest.setVisibility(View.INVISIBLE);
            textHeavyEx.setVisibility(View.INVISIBLE);
        } else if (exerciseState.equals("st_heavy_ex")) {
            btnHeavyEx.setBackgroundResource(R.drawable.round_button_white);
            textBeforeEx.setVisibility(View.INVISIBLE);
            textAfterEx.setVisibility(View.INVISIBLE);
            textHeartRate.setVisibility(View.INVISIBLE);
            textRest.setVisibility(View.INVISIBLE);
            textHeavyEx.setVisibility(View.VISIBLE);
        }
    }

    private void disableDeleteItem() {
        if (deleteMenuItem == null) {
            return;
        }
        // Both hidden and disabled, so the item cannot be tapped again after the insert; the icon
        // is reset to delete.
        deleteMenuItem.setEnabled(false);
        deleteMenuItem.setVisible(false);
        deleteMenuItem.setIcon(
                new IconicsDrawable(requireContext()).icon(GoogleMaterial.Icon.gmd_delete)
                        .color(Color.WHITE).sizeDp(20));
    }

    public final void loadBannerAd() {
        final LinearLayout adContainer = binding.adContainer;
        // Any earlier banner is detached and destroyed before a replacement is built, so
        // only one lives in the container.
        if (adView != null) {
            ViewManager vm = (ViewManager) adView.getParent();
            if (vm != null) {
                vm.removeView(adView);
            }
            adView.destroy();
        }
        adContainer.removeAllViews();
        adView = new AdView(requireActivity());
        String adUnitId;
        // A stored backup id is used only when the setting asks for it and the id is not the
        // literal "none"; otherwise AdConfig supplies the id.
        if (settings.isUseBackupAdsId() && !settings.getAdmobId().equals("none")) {
            adUnitId = settings.getAdmobId();
        } else {
            adUnitId = AdConfig.getBannerAdUnitId();
        }
        adView.setAdUnitId(adUnitId);
        // The container width is 0 if it has not been laid out yet, and adSizeForWidth then uses
        // the screen width.
        AdSize adSize = adSizeForWidth(adContainer.getWidth());
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container becomes visible only once an ad loads; a failed load leaves its
                // visibility as it was.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The container height is set in pixels from the banner's dp height before the view is
        // added.
        adContainer.getLayoutParams().height = deviceUtils.dpToPx(adSize.getHeight());
        adContainer.addView(adView);
    }

    public final void resizeButtons() {
        // Fits five buttons across 94% of the screen width. Each button takes its size plus two
        // margins, so 5*size + 10*margin equals the container. For width 1080: container 1015.2,
        // size round(158.6) = 159, margin (1015.2-795)/10 = 22. Buttons become 159x159 with 22 on
        // each side, and labels 159x106 with 11 at top and sides and 22 below.
        double container = ExportHelper.screenWidth * 0.94;
        int size = (int) Math.round(container / 6.4f);
        double margin = (container - size * 5) / 10.0;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textBeforeEx.getLayoutParams();
        params.width = size;
        params.height = (int) (size / 1.5f);
        int marginInt = (int) Math.round(margin);
        params.setMargins(marginInt / 2, marginInt / 2, marginInt / 2, marginInt);
        params = (ViewGroup.MarginLayoutParams) textAfterEx.getLayoutParams();
        params.width = size;
        params.height = (int) (size / 1.5f);
        params.setMargins(marginInt / 2, marginInt / 2, marginInt / 2, marginInt);

        params = (ViewGroup.MarginLayoutParams) textHeartRate.getLayoutParams();
        params.width = size;
        params.height = (int) (size / 1.5f);
        params.setMargins(marginInt / 2, marginInt / 2, marginInt / 2, marginInt);

        params = (ViewGroup.MarginLayoutParams) textRest.getLayoutParams();
        params.width = size;
        params.height = (int) (size / 1.5f);
        params.setMargins(marginInt / 2, marginInt / 2, marginInt / 2, marginInt);

        params = (ViewGroup.MarginLayoutParams) textHeavyEx.getLayoutParams();
        params.width = size;
        params.height = (int) (size / 1.5f);
        params.setMargins(marginInt / 2, marginInt / 2, marginInt / 2, marginInt);

        params = (ViewGroup.MarginLayoutParams) btnBeforeEx.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(marginInt, marginInt, marginInt, marginInt);

        params = (ViewGroup.MarginLayoutParams) btnAfterEx.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(marginInt, marginInt, marginInt, marginInt);

        params = (ViewGroup.MarginLayoutParams) btnHeartRate.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(marginInt, marginInt, marginInt, marginInt);

        params = (ViewGroup.MarginLayoutParams) btnRest.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(marginInt, marginInt, marginInt, marginInt);

        params = (ViewGroup.MarginLayoutParams) btnHeavyEx.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(marginInt, marginInt, marginInt, marginInt);
    }

    /**
     * Line-chart settings apply only when the chart is a BarLineChartBase. Other charts get just the
     * description, empty-data text and touch setup.
     */
    public final void styleChart(Chart chart) {
        // The empty description and no-data text keep the chart blank until data is set.
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
        chart.setNoDataText("");
        chart.setTouchEnabled(true);
        if (chart instanceof BarLineChartBase) {
            BarLineChartBase lineChart = (BarLineChartBase) chart;
            lineChart.setDrawGridBackground(false);
            lineChart.setDragEnabled(true);
            lineChart.setPinchZoom(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);
            Legend legend = lineChart.getLegend();
            legend.setEnabled(false);
            legend.setForm(Legend.LegendForm.CIRCLE);
            legend.setTextColor(Color.WHITE);
            legend.setTextSize(10);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setDrawInside(false);

            // setLabelCount with force set to true spaces exactly 6 labels evenly between the
            // bounds drawChart sets.
            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setEnabled(true);
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(true);
            leftAxis.setTypeface(typeface);
            leftAxis.setTextSize(8f);
            leftAxis.setTextColor(Color.WHITE);
            leftAxis.setLabelCount(6, true);

            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setEnabled(true);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(true);
            rightAxis.setDrawLabels(false);
            rightAxis.setTypeface(typeface);
            rightAxis.setTextSize(8f);
            rightAxis.setTextColor(Color.WHITE);

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setDrawLabels(true);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(true);
            xAxis.setTypeface(typeface);
            xAxis.setTextSize(8f);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setLabelCount(16, true);

            // Equal 4 dp offsets on every side replace the library's automatic offset calculation.
            int expPadding = deviceUtils.dpToPx(4);
            lineChart.setViewPortOffsets(expPadding, expPadding, expPadding, expPadding);
        }
    }

    public void shareResult() {
        // Builds a text share intent, then attaches a JPEG of the content view through the
        // FileProvider.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(requireContext().getString(R.string.export_share_message), requireContext().getString(R.string.app_name)));
        emailIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
        Bitmap bitmap = captureView();
        // images
        try {
            // The JPEG goes into the app cache at quality 90. The authority must equal the package
            // name plus .fileprovider, as declared for the provider.
            File file = File.createTempFile(createFileName(), ".jpg", requireContext().getCacheDir());
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
            stream.close();
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Both the ClipData and the explicit grants to each app that can handle the intent
            // carry access to the content URI.
            emailIntent.setClipData(ClipData.newRawUri(null, uri));
            // for sharing to work from the file provider
            List<ResolveInfo> resInfoList = requireContext().getPackageManager().queryIntentActivities(emailIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                requireContext().grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            Intent chooserIntent = Intent.createChooser(emailIntent, getResources().getString(R.string.share_history));
            chooserIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivity(chooserIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void showRecord(HeartRateRecord record) {
        // Must run on the main thread after onCreateView, since it reads binding and every view
        // field.
        exerciseState = record.getType();
        bpmText.setText(record.getHeartRate() + " " + getString(R.string.bpm));
        Date date = new Date(record.getTimestamp());
        dateText.setText(ExportHelper.getMediumDateTimeFormat(requireContext()).format(date));
        CustomSeekBar seekBar = binding.seekBar;
        // The gauge runs from 0 to 210 in three equal coloured thirds, so the segment edges fall
        // at 70 and 140.
        seekBar.setMax(210);
        ArrayList<ColorRange> ranges = new ArrayList<ColorRange>();
        ColorRange range1 = new ColorRange();
        range1.percent = 33.333336F;
        range1.colorRes = R.color.green;
        ranges.add(range1);

        ColorRange range2 = new ColorRange();
        range2.percent = 33.333336F;
        range2.colorRes = R.color.yellow;
        ranges.add(range2);

        ColorRange range3 = new ColorRange();
        range3.percent = 33.333336F;
        range3.colorRes = R.color.red;
        ranges.add(range3);
        seekBar.setSegments(ranges);
        seekBar.invalidate();

        // map the heart rate onto the seek bar scale (0-210)
        int perc = 0;
        // Each band of result maps onto one third. 30..80 becomes 19..69 (result - 11), and
        // 80..120 becomes 70..140, so 100 gives 20*1.75+70 = 105. 120..210 becomes 140..209, so
        // 210 gives (int) 209.99 = 209. Values below 30 or above 210 leave the gauge at 0.
        if (record.result >= 30 && record.result <= 80) {
            perc = record.result - 11;
        } else if (record.result > 80 && record.result <= 120) {
            perc = (int) (((record.result - 80) * 1.75) + 70);
        } else if (record.result > 120 && record.result <= 210) {
            perc = (int) (((record.result - 120) * 0.7777) + 140);
        }
        seekBar.setProgress(perc);
        // Each state button greys the old selection before switching, then whitens the new one and
        // saves currentRecord, the stored record once saved, so a later save updates its row.
        btnBeforeEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_before_ex";
                updateStateViews();
                saveRecord(currentRecord);
            }
        });
        btnAfterEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_after_ex";
                updateStateViews();
                saveRecord(currentRecord);
            }
        });
        btnHeartRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "heartrate";
                updateStateViews();
                saveRecord(currentRecord);
            }
        });
        btnRest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_rest";
                updateStateViews();
                saveRecord(currentRecord);
            }
        });
        btnHeavyEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_heavy_ex";
                updateStateViews();
                saveRecord(currentRecord);
            }
        });

        // The IME done action and a hardware Enter both save and then close through message 9991
        // after 150 ms.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setImeActionLabel(getString(R.string.result_save), EditorInfo.IME_ACTION_DONE);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveRecord(currentRecord);
                    Message message = Message.obtain();
                    message.what = 9991;
                    handler.sendMessageDelayed(message, 150);
                    return true;
                }
                // event is null when an IME action triggers the callback, hence the null check.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    saveRecord(currentRecord);
                    Message message = Message.obtain();
                    message.what = 9991;
                    handler.sendMessageDelayed(message, 150);
                    return true;
                }
                return false;
            }
        });
        // Text is set after the listeners, and the cursor moves to the end of a non-empty note.
        nameInput.setText(record.getNote());
        if (record.getNote() != null && record.getNote().length() > 0) {
            nameInput.setSelection(record.getNote().length());
        }
        // Whitens the current state's button; the gauge is disabled, so it only displays the
        // value.
        updateStateViews();
        seekBar.setEnabled(false);
        // Swaps the progress layout for the result layout now that the views are filled.
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.postInvalidate();
        progressLayout.setVisibility(View.GONE);
        progressLayout.postInvalidate();
    }

    public final void styleLineData(ChartData data) {
        // Applies to every data set in data; drawChart turns value drawing off, so these settings
        // show only if that changes.
        data.setValueTypeface(typeface);
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.WHITE);
    }

    /**
     * Fetches a stored record's readings off the main thread and draws them. onCreateView starts
     * it only for a record with no readings and an id other than -1.
     */
    public class LoadDataTask extends AsyncTask<String, Void, Boolean> {
        public boolean loaded = false;

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the fetch and drops the values of any earlier chart.
            if (lineData != null) {
                lineData.clearValues();
            }
            loaded = false;
        }

        @Override
        public Boolean doInBackground(String... args) {
            // Success means the fragment was active and a record exists, whether or not readings
            // were fetched here. A fetched list that is null or empty still counts as success but
            // draws nothing.
            if (ExportHelper.isFragmentActive(ResultFragment.this)) {
                if (currentRecord != null && currentRecord.getReadings() == null) {
                    currentRecord.setReadings(repository.getReadings(currentRecord.getId()));
                    loaded = true;
                }
                if (currentRecord != null) {
                    loaded = true;
                }
            }
            return loaded;
        }

        @Override
        public void onCancelled() {
            if (ExportHelper.isFragmentActive(ResultFragment.this)) {
                Toast toast = Toast.makeText(getActivity(), R.string.failed_read_data, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (currentRecord == null) {
                return;
            }
            // Draws from the readings doInBackground stored on currentRecord, then warns if the
            // load did not succeed.
            if (currentRecord.getReadings() != null && currentRecord.getReadings().size() > 0) {
                drawChart(currentRecord);
            }
            if (ExportHelper.isFragmentActive(ResultFragment.this) &&
                    !success) {
                Toast toast = Toast.makeText(getActivity(), R.string.failed_read_data, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            }
        }
    }

}
