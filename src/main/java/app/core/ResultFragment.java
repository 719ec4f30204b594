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
import androidx.fragment.app.FragmentActivity;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.custom.CustomSeekBar;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows one heart rate record: bpm, date, a colored scale, the reading chart, an editable name and
 * five state buttons. The record arrives under "TEST_DATA". Id -1 means it is not yet stored.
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
    public zs lineData = null;
    public final Typeface typeface = Typeface.DEFAULT;
    public String exerciseState = "heartrate";
    public FrameLayout progressLayout = null;
    public MenuItem deleteMenuItem = null;
    @wn
    HeartRateRepository dao;
    @wn
    SettingsStore settings;
    @wn
    ExportHelper deviceUtils;
    @wn
    AdLoaderFactory router;
    public u2160 adView;
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 2 follows a delete and reports 6803. Message 9991 follows the name field's
            // done action and reports 106. Both then call ᐝˉ().
            switch (msg.what) {
                case 2:
                    finishWithResult(6803);
                    ᐝˉ();
                    break;
                case 9991:
                    finishWithResult(106);
                    ᐝˉ();
                    break;
            }
            return true;
        }
    });
    public HeartRateRecord currentRecord;

    @Override
    public void setupComponent(AppComponent appComponent) {
        DaggerResultComponent.builder()
                .appComponent(appComponent)
                .resultModule(new ResultModule())
                .build()
                .inject(this);
    }

    @Override
    public void ʴ(Bundle savedInstanceState) {
        super.ʴ(savedInstanceState);
        ᐝꞌ(2, R.style.CustomTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // Cleared again in ˆ().
        ˎـ().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resultLayout = binding.resultLayout;
        // The result stays hidden behind the progress layout until showRecord reveals it.
        resultLayout.setVisibility(View.INVISIBLE);
        progressLayout = binding.progressLayout;
        progressLayout.setVisibility(View.VISIBLE);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.share_menu) {
                    shareResult();
                } else if (id == R.id.delete_menu) {
                    // Id -1 marks a record not yet stored. The delete item then acts as save, with
                    // the title and icon swapped when the view is created.
                    if (currentRecord != null && currentRecord.getId() == -1) {
                        saveRecord(currentRecord);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ꜞ());
                        builder.setTitle(R.string.history_rem_title);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Only stored records, with id above 0, are deleted.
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
        toolbar.ˈ(R.menu.result_menu);
        deleteMenuItem = toolbar.getMenu().findItem(R.id.delete_menu);
        deleteMenuItem.setIcon(
                new zm(ˎꜟ()).ͺ(GoogleMaterial.Icon.gmd_delete)
                        .ᐝ(Color.WHITE)
                        .ʿ(20)
        );
        toolbar.setTitle(ꜞ().getString(R.string.result_message));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving saves only a stored record whose name changed. The comparison ignores
                // case, so a rename that only changes letter case is not saved.
                if (currentRecord != null && currentRecord.getId() != -1) {
                    if (!nameInput.getText().toString()
                            .equalsIgnoreCase(currentRecord.getName())) {
                        saveRecord(currentRecord);
                    }
                }
                finishWithResult(106);
                ᐝˉ();
            }
        });
        resizeButtons();
        chart = binding.chart;
        styleChart(chart);
        if (ﾟ() != null) {
            currentRecord = (HeartRateRecord) ﾟ().getSerializable("TEST_DATA");
            if (currentRecord != null) {
                if (currentRecord.getId() == -1) {
                    if (deleteMenuItem != null) {
                        deleteMenuItem.setTitle(R.string.result_save);
                        deleteMenuItem.setIcon(new zm(ˎꜟ())
                                .ͺ(GoogleMaterial.Icon.gmd_save)
                                .ᐝ(Color.WHITE).ʿ(20));
                    }
                }
                // Readings already present are drawn at once. Missing readings of a stored record
                // are loaded in the background. An unstored record without readings shows no
                // chart.
                if (currentRecord.getReadings() != null && currentRecord.getReadings().size() > 0) {
                    drawChart(currentRecord);
                }
                if (currentRecord.getReadings() == null && currentRecord.getId() != -1) {
                    LoadDataTask task = new LoadDataTask();
                    task.execute("");
                }
                // showRecord touches views and resources, so it runs only while the fragment is
                // active.
                if (ExportHelper.isFragmentActive(this)) {
                    showRecord(currentRecord);
                }
            }
        }
        FragmentActivity activity = ꜞ();
        if (activity instanceof AdBaseActivity) {
            if (((AdBaseActivity) activity).consentManager.canRequestAds()) {
                adjustLayoutForAds();
            }
        }

        Dialog dialog = ᐝˑ();
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back follows the same rule as the navigation button. Returning false
                            // lets the dialog's default back handling run as well.
                            if (currentRecord != null && currentRecord.getId() != -1) {
                                if (!nameInput.getText().toString()
                                        .equalsIgnoreCase(currentRecord.getName())) {
                                    saveRecord(currentRecord);
                                }
                            }
                            finishWithResult(106);
                            ᐝˉ();
                            break;
                    }
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public void ʼʼ() {
        if (adView != null) {
            adView.ॱ();
        }
        // After this, binding is null, so captureView and loadBannerAd must not run.
        binding = null;
        super.ʼʼ();
    }

    @Override
    public void ˆ() {
        if (adView != null) {
            adView.ˋ();
        }
        ˎـ().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.ˆ();
    }

    @Override
    public void ˉˊ() {
        super.ˉˊ();
        if (adView != null) {
            adView.ˎ();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public AdLoaderFactory getAdLoaderFactory() {
        return router;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog gets its content, so this stays
        // ahead of any content setup.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;
        return dialog;
    }

    public void deleteRecord(final long id) {
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ExportHelper.isFragmentActive(ResultFragment.this)) {
                    return;
                }
                dao.delete(id);
                Message msg = Message.obtain();
                msg.what = 2;
                // Delete runs on the database executor. The close is posted back to the handler
                // 100 ms later rather than called from that thread.
                handler.sendMessageDelayed(msg, 100);
            }
        });
    }

    /**
     * Enables the drawing cache only for this capture and restores the previous setting. The
     * bitmap is copied so it outlives the cache.
     */
    public final Bitmap captureView() {
        View v1 = binding.contentLayout;
        boolean isDrawingCacheEnabled = v1.isDrawingCacheEnabled();
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(isDrawingCacheEnabled);
        return bitmap;
    }

    /**
     * A width of 0, as from a container not yet laid out, falls back to the screen width. Example:
     * 1080 px at density 2.625 gives 411 dp.
     */
    public final u207f adSizeForWidth(float width) {
        Display display = ˎـ().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = width;
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return u207f.ॱ(ˎꜟ(), adWidth);
    }

    /**
     * MONTH is zero-based and HOUR is 12-hour. Hour, minute and second are joined without
     * separators or padding. 2:05:09 PM on 7 March gives "Hrp_<year>_2_7_259". createTempFile then
     * adds its own suffix.
     */
    public final String createFileName() {
        Calendar c = Calendar.getInstance();
        String sc = "" + c.get(Calendar.YEAR) + "_" + c.get(Calendar.MONTH) + "_" +
                c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.HOUR) +
                c.get(Calendar.MINUTE) + c.get(Calendar.SECOND);
        return "Hrp_" + sc;
    }

    public final void adjustLayoutForAds() {
        // Ad-free users keep the full layout and get no banner.
        if (deviceUtils.isAdFree()) {
            return;
        }
        // Example: 540x960 has ratio 1.78, so the chart keeps at least 100 dp. 1080x1920 is taller
        // than 960 and is left unchanged. 1200x1600 has ratio 1.33, so the chart is hidden.
        int screenHeight = ExportHelper.screenHeight;
        float ratio = (float) screenHeight / ExportHelper.screenWidth;
        // make room for the banner: shrink the chart on small tall screens, hide it on wide ones
        if (screenHeight <= 960 && ratio >= 1.66) {
            int minimumHeight = deviceUtils.dpToPx(100);
            chart.setMinimumHeight(minimumHeight);
        } else if (ratio < 1.66) {
            chart.setVisibility(View.GONE);
        }
        if (deviceUtils.shouldShowAds()) {
            loadBannerAd();
        }
    }

    public final void drawChart(HeartRateRecord record) {
        List<Double> readings = record.getReadings();
        // Works on a copy so reversing and sorting never reorder the record's own readings.
        List<Double> dataList = new ArrayList<Double>(readings);
        List<b5> entries = new ArrayList<b5>();
        List<String> labels = new ArrayList<String>();
        int length = dataList.size();
        // Callers check for non-empty readings first. An empty list or a null chart draws nothing.
        if (length == 0) {
            return;
        }
        if (chart == null) {
            return;
        }
        bt dataSet = null;
        // Entries are built from the reversed copy before it is sorted, so the sort below changes
        // only the axis bounds, not the plotted order. Values are negated, so higher readings plot
        // lower.
        Collections.reverse(dataList);
        for (int i = 0; i < dataList.size(); i++) {
            float val = -dataList.get(i).floatValue();
            entries.add(new b5(i, val));
            labels.add("" + i);
        }
        // This property is process-wide and is left set after this method returns.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(dataList);
        float lowestValue = dataList.get(0).floatValue();
        // Bounds bracket the negated values with a margin of 2. Readings 60..100 plot as
        // -100..-60, and the two calls receive -58 and -102.
        chart.getAxisLeft().ˍ(-(lowestValue - 2));
        lowestValue = dataList.get(length - 1).floatValue();
        chart.getAxisLeft().ˎˎ(-(lowestValue + 2));
        dataSet = new bt(entries, "");
        dataSet.ʾॱ("");
        dataSet.ʽˋ(Color.parseColor("#4cbe99"));
        dataSet.ˋʼ(1.8f);
        dataSet.ˏι(bt.u1428.CUBIC_BEZIER);
        dataSet.ˎι(false);
        dataSet.ˌॱ(Color.parseColor("#4cbe99"));
        dataSet.ˎͺ(4f);
        dataSet.ꜞ(false);
        dataSet.ˏͺ(false);
        dataSet.ʽᐝ(false);
        List<bt> lineDataSetList = new ArrayList<bt>();
        lineDataSetList.add(dataSet);
        lineData = new zs(lineDataSetList);
        styleLineData(lineData);
        chart.setData(lineData);
        int lengthLabel = labels.size();
        boolean isPro = false;
        if (settings.isPro() && settings.isProVerified()
                && settings.isProActive()) {
            isPro = true;
        }
        // A missing measure time is written back onto the record as 30.
        if (record.getMeasureTime() == null) {
            record.setMeasureTime(30f);
        }
        // 120 points are visible, or 200 for a 50-unit measure time or a fully verified active pro
        // user. With 300 readings and range 120, 180 is passed below. With fewer readings than the
        // range, the value is negative.
        int range = 120;
        if (record.getMeasureTime().floatValue() == 50.0f ||
                isPro) {
            range = 200;
        }
        chart.setVisibleXRange(range, range);
        chart.ॱʼ(lengthLabel - range);
        chart.ˎ(1400, Easing.EaseInOutQuart);
    }

    public final void markSelectedGrey() {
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

    /**
     * Runs on the database executor. The parameter shadows the field of the same name. The name is
     * read from the input field on that thread.
     */
    public final void saveRecord(final HeartRateRecord currentRecord) {
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String newName = nameInput.getText().toString();
                if (ʻˊ() == null) {
                    return;
                }
                if (currentRecord == null) {
                    return;
                }
                // An unstored record is inserted as a new row carrying the current name and state.
                // The field is replaced only if the insert returns an id other than -1.
                if (currentRecord.getId() == -1) {
                    HeartRateRecord record = new HeartRateRecord(currentRecord.getBpm(),
                            currentRecord.getTimestamp(),
                            currentRecord.getExtra(),
                            newName,
                            exerciseState,
                            currentRecord.getReadings());
                    long id = dao.insert(record);
                    // Menu items must be touched on the main thread, so hiding the delete item is
                    // posted there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            disableDeleteItem();
                        }
                    }); //main thread

                    if (id != -1) {
                        record.setId(id);
                        ResultFragment.this.currentRecord = record;
                    }
                    finishWithResult(6803);
                } else if (currentRecord.getId() > 0) {
                    dao.updateNameAndState(currentRecord.getId(), newName, exerciseState);
                    finishWithResult(6803);
                }
            }
        });
    }

    /**
     * Reports to ߴ() under ߺ(). This file uses 106 for a plain close and 6803 after a save or
     * delete.
     */
    public final void finishWithResult(int result) {
        Intent resultIntent = new Intent();
        ߴ().onActivityResult(ߺ(), result, resultIntent);
    }

    /**
     * Only the selected state's label is visible, and its button turns white. An unknown state
     * changes nothing.
     */
    public final void updateStateViews() {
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
        deleteMenuItem.setEnabled(false);
        deleteMenuItem.setVisible(false);
        deleteMenuItem.setIcon(
                new zm(ˎꜟ()).ͺ(GoogleMaterial.Icon.gmd_delete)
                        .ᐝ(Color.WHITE).ʿ(20));
    }

    public final void loadBannerAd() {
        final LinearLayout adContainer = binding.adContainer;
        // Any earlier banner is detached and ॱ() is called on it before a replacement is built, so
        // only one lives in the container.
        if (adView != null) {
            ViewManager vm = (ViewManager) adView.getParent();
            if (vm != null) {
                vm.removeView(adView);
            }
            adView.ॱ();
        }
        adContainer.removeAllViews();
        adView = new u2160(ˎـ());
        String adUnitId;
        // A custom unit id is used only when enabled and not set to "none".
        if (settings.useCustomAdUnit() && !settings.getAdUnitId().equals("none")) {
            adUnitId = settings.getAdUnitId();
        } else {
            adUnitId = AdConfig.getBannerAdUnitId();
        }
        adView.setAdUnitId(adUnitId);
        u207f adSize = adSizeForWidth(adContainer.getWidth());
        adView.setAdSize(adSize);
        adView.setAdListener(new u14be() {
            @Override
            public void ʼ() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void ˏ(zt adError) {
                new StringBuilder().append("Ads failed to load: ").append(adError.ˋ());
            }
        });
        u1d52 adRequest = new u1d52.u1428().ʻ();
        adView.ˊ(adRequest);
        // The container height follows the chosen ad size, converted from dp to px.
        adContainer.getLayoutParams().height = deviceUtils.dpToPx(adSize.ˊ());
        adContainer.addView(adView);
    }

    /**
     * Five buttons plus ten margins fill 94% of the screen width. At 1080 px: container 1015.2,
     * size 159, margin 22. 5 × 159 + 10 × 22 = 1015. Labels are 159x106 with half margins at the
     * sides and top.
     */
    public final void resizeButtons() {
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
     * Line-chart settings apply only when the chart is a u10d0. Other charts get just the
     * description, empty-data text and touch setup.
     */
    public final void styleChart(u211 chart) {
        t0 description = new t0();
        description.ॱˊ("");
        chart.setDescription(description);
        chart.setNoDataText("");
        chart.setTouchEnabled(true);
        if (chart instanceof u10d0) {
            u10d0 lineChart = (u10d0) chart;
            lineChart.setDrawGridBackground(false);
            lineChart.setDragEnabled(true);
            lineChart.setPinchZoom(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);
            es legend = lineChart.getLegend();
            legend.ʻ(false);
            legend.ˎˏ(es.uff9e.CIRCLE);
            legend.ʼ(Color.WHITE);
            legend.ʽ(10);
            legend.ˑ(es.u5d9.BOTTOM);
            legend.ˏˎ(es.u2b9.LEFT);
            legend.ˏˏ(es.u559.HORIZONTAL);
            legend.ˍ(false);

            qh1 leftAxis = lineChart.getAxisLeft();
            leftAxis.ʻ(true);
            leftAxis.ˏˎ(true);
            leftAxis.ˏˏ(false);
            leftAxis.ˎˏ(true);
            leftAxis.ˊॱ(typeface);
            leftAxis.ʽ(8f);
            leftAxis.ʼ(Color.WHITE);
            leftAxis.ـ(6, true);

            qh1 rightAxis = lineChart.getAxisRight();
            rightAxis.ʻ(true);
            rightAxis.ˏˏ(false);
            rightAxis.ˎˏ(true);
            rightAxis.ˏˎ(false);
            rightAxis.ˊॱ(typeface);
            rightAxis.ʽ(8f);
            rightAxis.ʼ(Color.WHITE);

            nh1 xAxis = lineChart.getXAxis();
            xAxis.ʻ(true);
            xAxis.ˏˎ(true);
            xAxis.ˏˏ(false);
            xAxis.ˎˏ(true);
            xAxis.ˊॱ(typeface);
            xAxis.ʽ(8f);
            xAxis.ʼ(Color.WHITE);
            xAxis.ᐝˋ(nh1.u1428.BOTH_SIDED);
            xAxis.ـ(16, true);

            int expPadding = deviceUtils.dpToPx(4);
            lineChart.setViewPortOffsets(expPadding, expPadding, expPadding, expPadding);
        }
    }

    /**
     * Writes the captured view as a JPEG (quality 90) into the cache directory and shares it
     * through the FileProvider. Any failure is only printed, and no chooser appears.
     */
    public void shareResult() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ˎꜟ().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(ˎꜟ().getString(R.string.export_share_message), ˎꜟ().getString(R.string.app_name)));
        emailIntent.putExtra(Intent.EXTRA_TITLE, י(R.string.app_name));
        Bitmap bitmap = captureView();
        // images
        try {
            File file = File.createTempFile(createFileName(), ".jpg", ˎꜟ().getCacheDir());
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
            stream.close();
            // The authority must equal the package name plus ".fileprovider", or no URI is
            // produced.
            Uri uri = FileProvider.getUriForFile(ˎꜟ(),
                    ˎꜟ().getPackageName() + ".fileprovider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setClipData(ClipData.newRawUri(null, uri));
            // for sharing to work from the file provider
            List<ResolveInfo> resInfoList = ˎꜟ().getPackageManager().queryIntentActivities(emailIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Grants access to every app that can take the intent, since the chooser decides the
            // receiver later.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                ˎꜟ().grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            Intent chooserIntent = Intent.createChooser(emailIntent, ˏͺ().getString(R.string.share_history));
            chooserIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            ـˎ(chooserIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the views from the record. exerciseState must be set first, because updateStateViews
     * and the state buttons read it.
     */
    public final void showRecord(HeartRateRecord record) {
        exerciseState = record.getState();
        bpmText.setText(record.getBpm() + " " + י(R.string.bpm));
        Date date = new Date(record.getTimestamp());
        dateText.setText(ExportHelper.getDateFormat(ˎꜟ()).format(date));
        CustomSeekBar seekBar = binding.seekBar;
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
        new StringBuilder().append(range3.percent).append("");
        range3.colorRes = R.color.red;
        ranges.add(range3);
        seekBar.setRanges(ranges);
        seekBar.invalidate();

        // map the heart rate onto the seek bar scale (0-210)
        int perc = 0;
        // Maps the heart rate onto the 0–210 seek bar so each third (70 units) is one color band.
        // 30–80 bpm subtracts 11: 30 gives 19 and 80 gives 69. 81–120 bpm stretches by 1.75 from
        // 70: 100 gives 105 and 120 gives 140. 121–210 bpm compresses by 0.7777 from 140: 210
        // gives 209. Values below 30 or above 210 leave the bar at 0.
        if (record.heartRate >= 30 && record.heartRate <= 80) {
            perc = record.heartRate - 11;
        } else if (record.heartRate > 80 && record.heartRate <= 120) {
            perc = (int) (((record.heartRate - 80) * 1.75) + 70);
        } else if (record.heartRate > 120 && record.heartRate <= 210) {
            perc = (int) (((record.heartRate - 120) * 0.7777) + 140);
        }
        new StringBuilder().append(perc).append("");
        seekBar.setProgress(perc);
        // Each state button greys the old selection before switching, then whitens the new one and
        // saves. Listeners keep the record passed here, not the current field.
        btnBeforeEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_before_ex";
                updateStateViews();
                saveRecord(record);
            }
        });
        btnAfterEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_after_ex";
                updateStateViews();
                saveRecord(record);
            }
        });
        btnHeartRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "heartrate";
                updateStateViews();
                saveRecord(record);
            }
        });
        btnRest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_rest";
                updateStateViews();
                saveRecord(record);
            }
        });
        btnHeavyEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSelectedGrey();
                exerciseState = "st_heavy_ex";
                updateStateViews();
                saveRecord(record);
            }
        });

        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setImeActionLabel(י(R.string.result_save), EditorInfo.IME_ACTION_DONE);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveRecord(record);
                    // The save is only queued on the executor. The close with result 106 is posted
                    // 150 ms later, and nothing waits for the save to finish.
                    Message message = Message.obtain();
                    message.what = 9991;
                    handler.sendMessageDelayed(message, 150);
                    return true;
                }
                // Enter from a hardware keyboard is handled like the done action.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    saveRecord(record);
                    Message message = Message.obtain();
                    message.what = 9991;
                    handler.sendMessageDelayed(message, 150);
                    return true;
                }
                return false;
            }
        });
        // The cursor is moved to the end only for a non-empty name.
        nameInput.setText(record.getName());
        if (record.getName() != null && record.getName().length() > 0) {
            nameInput.setSelection(record.getName().length());
        }
        updateStateViews();
        // The bar only displays the value and cannot be dragged.
        seekBar.setEnabled(false);
        // The result is revealed and the progress hidden only after every view is filled.
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.postInvalidate();
        progressLayout.setVisibility(View.GONE);
        progressLayout.postInvalidate();
    }

    public final void styleLineData(u21b data) {
        data.ʽॱ(typeface);
        data.ʼॱ(8f);
        data.ʻॱ(Color.WHITE);
    }

    /**
     * Loads readings for a stored record that arrived without them, then draws the chart.
     */
    public class LoadDataTask extends AsyncTask<String, Void, Boolean> {
        public boolean loaded = false;

        @Override
        public void onPreExecute() {
            if (lineData != null) {
                lineData.ˎ();
            }
            loaded = false;
        }

        @Override
        public Boolean doInBackground(String... args) {
            // Reports success whenever the fragment is active and a record exists, even if
            // readings were already present. It is false only when inactive or without a record.
            if (ExportHelper.isFragmentActive(ResultFragment.this)) {
                if (currentRecord != null && currentRecord.getReadings() == null) {
                    currentRecord.setReadings(dao.getReadings(currentRecord.getId()));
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
                Toast toast = Toast.makeText(ꜞ(), R.string.failed_read_data, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            }
        }

        /**
         * Draws only when readings were actually found. The failure toast appears only while the
         * fragment is still active.
         */
        @Override
        public void onPostExecute(Boolean success) {
            if (currentRecord == null) {
                return;
            }
            if (currentRecord.getReadings() != null && currentRecord.getReadings().size() > 0) {
                drawChart(currentRecord);
            }
            if (ExportHelper.isFragmentActive(ResultFragment.this) &&
                    !success) {
                Toast toast = Toast.makeText(ꜞ(), R.string.failed_read_data, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            }
        }
    }

}
