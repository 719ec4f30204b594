/*
 * Shows heart-rate history as vertical low-to-high bars, one per time slot, over an hour, day,
 * week, month or year that the user picks and steps through with buttons or flings. Each change
 * runs computeRangeStart, updateDateLabel and loadData in that order, because the last two read
 * the new rangeStartMillis. loadData either re-renders the cached records or asks the presenter
 * for a wider load, which comes back through onRecordsLoaded into renderChart. renderChart may
 * first move the range to the last record's period. It then filters records to that range, groups
 * them into slots by an encoded calendar key and fills empty slots with filler records.
 */
package com.garteno.heartrate.ui.graph;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.custom.SegmentedGroup;
import com.github.mikephil.charting.charts.CombinedChart;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.mikephil.charting.data.ChartData;
import app.core.AdBaseActivity;
import app.core.AdLoaderFactory;
import core.AdRequestModule;
import app.core.AppComponent;
import core.AppOpenAdImpl;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import app.core.CalendarUtils;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.components.Description;
import core.ChartMarkerView;
import com.github.mikephil.charting.data.CombinedData;
import core.DaggerBuilder;
import app.core.ExportHelper;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import app.core.HeartRateRecord;
import app.core.HeartRateRepository;
import core.HistoryChartBinding;
import com.mikepenz.iconics.IconicsDrawable;
import javax.inject.Inject;
import timber.log.Timber;
import core.RecordsView;
import com.github.mikephil.charting.components.LimitLine;
import app.core.SettingsStore;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import static android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
import static android.text.format.DateUtils.FORMAT_ABBREV_TIME;
import static android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_NO_MONTH_DAY;
import static android.text.format.DateUtils.FORMAT_NO_YEAR;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

/**
 * As RecordsView it receives records and loading-state calls from the presenter, and as the two
 * listeners it reacts to segment changes and to the previous and next buttons. Most state lives in
 * public fields that the navigation, loading and rendering methods read and write in turn.
 */
public final class HistoryChartActivity extends AdBaseActivity
        implements RecordsView, RadioGroup.OnCheckedChangeListener, View.OnClickListener
{

    /**
     * Filled by the component that injectComponent builds. settingsStore receives zoom levels on
     * pause, and exportHelper supplies the access check, day comparison, day formatting and month
     * names. adLoaderFactory is handed back as the presenter factory.
     */
    @Inject HeartRateRepository dataSource;
    @Inject SettingsStore settingsStore;
    @Inject ExportHelper exportHelper;
    @Inject AdLoaderFactory adLoaderFactory;

    public static final String TAG = "HistoryChartActivity";

    /**
     * Set in onCreate, where its views are copied into the fields below, and set to null in
     * onDestroy so the destroyed view tree is no longer referenced through it.
     */
    public HistoryChartBinding binding = null;

    public FrameLayout loadingLayout = null;
    public Toolbar toolbar;
    public SegmentedGroup segmentGroup;
    public Typeface chartTypeface;

    /**
     * 12 × 60 = 720 hours, thirty days. It is the starting value of loadLimit and the span below
     * which loadData never raises it.
     */
    public final int defaultLoadLimit = 12 * 60;
    /**
     * Hours of history that the last presenter request covered. loadData compares each period's
     * reach against it to choose between the cache and a new load, and only ever raises it.
     */
    public int loadLimit = defaultLoadLimit; // in hours

    /**
     * Id of the checked segment button. computeRangeStart, alignToPeriod, updateDateLabel and
     * renderChart all branch on it. A value that matches no segment leaves the range unchanged and
     * renders an empty chart.
     */
    public int selectedSegment;

    public CombinedChart chart;
    /**
     * Candle data built by the last renderChart call; the task posted at its end hands it to the
     * chart only while it is non-null.
     */
    public CandleData barData = null;

    /**
     * Period text built by updateDateLabel; renderChart keeps it as the first line of the summary,
     * above the range or no-data line.
     */
    public String dateLabel = "";
    /**
     * Records from the last non-empty onRecordsLoaded; loadData renders from this cache while the
     * selected period lies within loadLimit.
     */
    public List records = new ArrayList<>();
    /**
     * True after an arrow button moved the period, which stops renderChart from snapping the range
     * to the last record's period. A segment change sets it false, and flings leave it unchanged.
     */
    public boolean navigatedByButton = false;

    public TextView summaryText;

    /**
     * Minimum horizontal fling speed before a fling changes the period, compared with the absolute
     * velocityX that the chart reports in pixels per second.
     */
    public final int flingThreshold = 3000;
    /**
     * Start of the shown period in epoch milliseconds, -1 until computeRangeStart first runs.
     * computeRangeStart and alignToPeriod write it, and loadData, updateDateLabel and every
     * renderChart region read it.
     */
    public long rangeStartMillis = -1;
    /**
     * End of the shown period, written by updateDateLabel only for the day, month and year
     * segments.
     */
    public long rangeEndMillis = -1;
    /**
     * Number of periods back from the current one that the view shows. 0 is the current period and
     * each step back adds 1. alignToPeriod can reset it to match a snapped range.
     */
    public int periodOffset = 0;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Placed after super so the slide animation replaces the default transition of the
        // finishing activity. The toolbar's up item also comes through here and gets the same
        // animation.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Only a real change resets the period. Re-checking the same segment just stores checkedId.
        if(selectedSegment != checkedId)
        {
            // A new segment leaves button mode, so renderChart may snap to the last record's
            // period, and it restarts at the current period with offset 0.
            navigatedByButton = false;
            selectedSegment = checkedId;
            periodOffset = 0;
            // computeRangeStart must come first, because updateDateLabel and loadData both read
            // the rangeStartMillis it sets for the new segment.
            computeRangeStart();
            updateDateLabel();
            loadData();
        }
        selectedSegment = checkedId;
    }

    @Override
    public void onClick(View view) {
        // Both arrows set navigatedByButton before stepping, so the following renderChart keeps
        // exactly the period the user chose instead of snapping to the last record.
        if(view.getId() == R.id.previousday_btn)
        {
            navigatedByButton = true;
            selectPreviousDate();
        }
        else if(view.getId() == R.id.nextday_btn)
        {
            navigatedByButton = true;
            selectNextDate();
        }
    }

    public final void selectNextDate()
    {
        Timber.tag(TAG).i("selectNextDate press");
        // Offset 0 is the current period and the view never moves past it, so the call does
        // nothing there. From offset 3 it steps to 2.
        if(periodOffset < 1) return;
        periodOffset--;
        computeRangeStart(); // updates rangeStartMillis
        updateDateLabel();
        loadData();
    }

    public final void selectPreviousDate()
    {
        Timber.tag(TAG).i("selectPreviousDate press");
        // Going back has no limit. When the new start reaches past loadLimit, loadData requests a
        // wider load instead of using the cache.
        periodOffset++;
        computeRangeStart(); // updates rangeStartMillis
        updateDateLabel();
        loadData();
    }

    public final void setupToolbar()
    {
        // The toolbar must become the support action bar before getSupportActionBar() below can
        // return it.
        setSupportActionBar(toolbar);

        // Any exception while setting the title or display options is printed and ignored, so the
        // screen still opens without them.
        try {

            toolbar.setTitle(R.string.history_graph);
            // Shows the home icon as an up arrow next to the title; onOptionsItemSelected turns a
            // press on it into onBackPressed.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The whole layout comes from the binding, and the views below are taken from its fields.
        binding = HistoryChartBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        setTitle(R.string.history_graph);

        toolbar = binding.toolbar;

        chart = binding.chart;
        loadingLayout = binding.loadingLayout;

        summaryText = binding.summaryText;
        segmentGroup = binding.segmentGroup;
        // The listener is set, and summaryText is assigned, before check(). This lets the initial
        // selection go through onCheckedChanged, whose updateDateLabel writes summaryText and
        // whose loadData starts the first load.
        segmentGroup.setOnCheckedChangeListener(this);
        segmentGroup.check(R.id.button_segment_days);
        // saving the segment id
        selectedSegment = R.id.button_segment_days;

        setupToolbar();

        // Runs before any render because it also sets chartTypeface, which renderChart uses for
        // the average line label.
        configureChart(chart);

        // The Google Material icon typeface goes on both arrow buttons; both send clicks to
        // onClick, which tells them apart by id.
        Typeface font = new GoogleMaterial().getTypeface(this);

        Button previousDayButton = binding.previousDayButton;
        previousDayButton.setTypeface(font);
        previousDayButton.setOnClickListener(this);

        Button nextDayButton = binding.nextDayButton;
        nextDayButton.setTypeface(font);
        nextDayButton.setOnClickListener(this);

        // Only flings are handled; the other callbacks are empty. A fling calls the same step
        // methods as the arrow buttons but leaves navigatedByButton as it was.
        chart.setOnChartGestureListener(new OnChartGestureListener()
        {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture){}

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture){}

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY)
            {
                // A positive velocityX, the finger moving right, goes to the previous period and a
                // negative one to the next, each only past flingThreshold. A velocity of 3500
                // steps back, while -2500 only logs.
                if(velocityX > 0) {
                    Timber.tag(TAG).d("fling to the left: %s", velocityX);
                    if(Math.abs(velocityX) > flingThreshold)
                    {
                        HistoryChartActivity.this.selectPreviousDate();
                    }
                }else{
                    Timber.tag(TAG).d("fling to the right: %s", velocityX);
                    if(Math.abs(velocityX) > flingThreshold)
                    {
                        HistoryChartActivity.this.selectNextDate();
                    }
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me){}

            @Override
            public void onChartDoubleTapped(MotionEvent me){}

            @Override
            public void onChartSingleTapped(MotionEvent me){}

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY){}

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY){}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Inflates graph_menu, then replaces the export item's icon with a white 20 dp share glyph
        // drawn from the icon font.
        inflater.inflate(R.menu.graph_menu, menu);

        MenuItem exportMenu = menu.findItem(R.id.export_menu);

        Drawable drawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_share).color(Color.WHITE).sizeDp(20);
        exportMenu.setIcon(drawable);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow in the toolbar acts like the back key, including its slide transition.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        if(item.getItemId() == R.id.export_menu)
        {
            // Export opens only when exportHelper allows history access. Otherwise the base class
            // shows its premium fragment, and the item still counts as handled.
            if(!exportHelper.canAccessHistory())
            {
                super.showPremiumFragment();
            }
            else
            {
                // keepScreenOn also opens the export fragment, so the screen stays on during the
                // export.
                keepScreenOn();
            }
            return true;
        }
        // Items not matched here go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the chart's current horizontal and vertical scale factors in settingsStore each
        // time the activity pauses. This is skipped only when no chart was bound.
        if(chart != null)
        {
            float currentScaleX, currentScaleY;
            ViewPortHandler viewport = chart.getViewPortHandler();
            currentScaleX = viewport.getScaleX();
            currentScaleY = viewport.getScaleY();
            settingsStore.setLastGraphZoomLevelX(currentScaleX);
            settingsStore.setLastGraphZoomLevelY(currentScaleY);
            Timber.tag(TAG).d("%s", currentScaleX);
            Timber.tag(TAG).d("%s", currentScaleY);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // onPostCreate follows onCreate, so the segment, range, label and chart already exist when
        // this runs. With the cache still empty, loadData goes to the presenter.
        loadData();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void showLoadingLayout()
    {
        // Posted with runOnUiThread so the presenter may call it from any thread. It shows every
        // child that hideLoadingLayout hid, then the layout itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < loadingLayout.getChildCount(); i++)
                {
                    loadingLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoadingLayout() {
        // Also posted to the UI thread; postInvalidate on each child asks for a redraw after its
        // visibility change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the children and the layout itself. showLoadingLayout sets both visible
                // again.
                for(int i = 0; i < loadingLayout.getChildCount(); i++)
                {
                    View child = loadingLayout.getChildAt(i);
                    child.setVisibility(View.GONE);
                    child.postInvalidate();
                }
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Re-renders from cached records when their span reaches back to rangeStartMillis. Otherwise
     * it asks the presenter for a wider load. The load goes back whole days and drops the hours over
     * them, so diff adds a day: if hoursBetween gives 960, diff is 984 and loadLimit grows to 984.
     */
    public void loadData()
    {
        long now = System.currentTimeMillis();
        long rangeStart = rangeStartMillis;

        // With rangeStartMillis 48 hours back, diff is 72, which is within the default 720, so a
        // filled cache renders without a new request.
        int diff = CalendarUtils.hoursBetween(rangeStart, now) + 24;

        // An empty cache always goes to the presenter, however short the period.
        if(records.size() > 0 && diff <= loadLimit)
        {
            // render chart data
            renderChart(records);
        }else{
            // With a null presenter nothing is requested and the chart keeps what it shows.
            if(presenter != null)
            {
                // A span under 720 hours keeps loadLimit as it was. Because the limit never
                // shrinks, shorter periods after a wide load keep rendering from the cache.
                if(diff > defaultLoadLimit) loadLimit = diff;
                ((AppOpenAdImpl)presenter).loadRecords(loadLimit);
            }
        }

        Timber.tag(TAG).v("Start Load data");
    }

    @Override
    public void showNoRecords()
    {
        // Only the chart is cleared; summaryText keeps the label that updateDateLabel wrote.
        chart.clear();
    }

    public void keepScreenOn()
    {
        final Window window = getWindow();
        // The flag is added before the export fragment opens, so the display stays on while the
        // export runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.showExportFragment();
    }

    public final void renderChart(final List records)
    {
        float uEndIndex;
        double avg;

        List<CandleEntry> yVals = new ArrayList<>();
        List<String> labelList = new ArrayList<>();
        List<String> markerLabels = new ArrayList<>();

        // An empty list returns before any state or view changes, so the previous chart stays as
        // it was.
        if(records.size() == 0) return;

        // The last record in the list gives the reference time. alignToPeriod can move
        // rangeStartMillis and periodOffset, so it must run before the segment regions below read
        // rangeStartMillis.
        long lastDataTime = ((HeartRateRecord)records.get(records.size() - 1)).getTimestamp();
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(lastDataTime);

        if(!navigatedByButton)
        {
            alignToPeriod(endDate);
        }

        // Collects the in-range readings of whichever region runs. They feed the summary range and
        // decide whether the average line is drawn.
        List<HeartRateRecord> selectedRecords = new ArrayList<>();

        //region hours
        if(selectedSegment == R.id.button_segment_hours) {
            // Hour view: 30 two-minute slots keyed year × 10,000,000 + day of year × 10,000 + hour
            // × 100 + minute. The key is a long because a four-digit year times 10,000,000 exceeds
            // the int range. cellHashMap and fillHashMap gather records per key, but later code
            // reads only their key sets.
            Map<Long, ArrayList> cellHashMap = new HashMap<>();
            List<HashMap> allintervalsHashList = new ArrayList<HashMap>();
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(rangeStartMillis);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            long startTime = calendar1.getTimeInMillis();
            // One minute past the hour, then 2 minutes per step below, so the 30 slot keys carry
            // the odd minutes 1, 3, … 59.
            calendar1.add(Calendar.MINUTE, 1);

            // create empty data for every second minute of the hour
            for (int i = 0; i < 30; i++) {
                int currentMinute = calendar1.get(Calendar.MINUTE);
                // For day of year 45, hour 14 and minute 37 the key is year × 10,000,000 + 450,000
                // + 1,400 + 37, that is the year followed by 0451437.
                long tempCalenderId = calendar1.get(Calendar.YEAR) * 10000000L
                        + calendar1.get(Calendar.DAY_OF_YEAR) * 10000L
                        + calendar1.get(Calendar.HOUR_OF_DAY) * 100L
                        + currentMinute;
                // Filler record stamped with the slot's start time; the slot uses it when no real
                // reading carries its key.
                HeartRateRecord entry = new HeartRateRecord(0, calendar1.getTimeInMillis(), "", "heartrate");
                ArrayList temp = cellHashMap.get(tempCalenderId);
                if (temp == null) {
                    temp = new ArrayList();
                    cellHashMap.put(tempCalenderId, temp);
                }
                temp.add(entry);
                HashMap intervalHashMap = new HashMap();
                // Each record gets its own one-entry map, so the list keeps every record with its
                // key, including several readings under one key, which a single map could not
                // hold.
                intervalHashMap.put(tempCalenderId, entry);
                allintervalsHashList.add(intervalHashMap);
                calendar1.add(Calendar.MINUTE, 2);
            }

            // HashMap key order is undefined. Sorting puts the slots in time order, and the loop
            // index i over this list becomes each bar's x position.
            List keyList = new ArrayList(cellHashMap.keySet());
            //Sort keyList
            Collections.sort(keyList);

            Map<Long, ArrayList> fillHashMap = new HashMap<>();
            List<HashMap> fillIntervalHashList = new ArrayList<HashMap>();
            double totalAvg = 0;
            int countAvg = 0;

            for (int i = 0; i < records.size(); i++) {
                HeartRateRecord item = (HeartRateRecord) records.get(i);
                // One hour is 3,600,000 ms, so only readings from the top of the hour up to just
                // before the next hour count.
                if (item.getTimestamp() >= startTime && item.getTimestamp() < startTime + 3600000L) {
                    // The average sums the result field, while the bars below use getHeartRate.
                    totalAvg += item.result;
                    selectedRecords.add(item);
                    countAvg++;
                    calendar1.setTimeInMillis(item.getTimestamp());
                    int year = calendar1.get(Calendar.YEAR);
                    int day = calendar1.get(Calendar.DAY_OF_YEAR);
                    int hour = calendar1.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar1.get(Calendar.MINUTE);
                    // even minutes share the slot of the following odd minute
                    if (minute % 2 == 0) {
                        minute++;
                    }
                    // A reading at minute 36 is raised to 37 and shares the key ending in 37 with
                    // readings at minute 37. Minute 59 stays as it is, matching the last slot key.
                    long tempCalenderId = year * 10000000L + day * 10000L + hour * 100L + minute;
                    ArrayList temp = fillHashMap.get(tempCalenderId);
                    if (temp == null) {
                        temp = new ArrayList();
                        fillHashMap.put(tempCalenderId, temp);
                    }
                    temp.add(item);
                    HashMap intervalHashMap = new HashMap();
                    intervalHashMap.put(tempCalenderId, item);
                    fillIntervalHashList.add(intervalHashMap);
                }
            }

            // Sorted like keyList. The matching loop below compares every slot key with every
            // filled key.
            List fillkeyList = new ArrayList(fillHashMap.keySet());
            Collections.sort(fillkeyList);

            // With no readings in the hour, countAvg is 0 and the double division yields NaN. The
            // average line is still skipped, because it also needs selectedRecords to be
            // non-empty.
            avg = totalAvg / countAvg;
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(rangeStartMillis);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.MILLISECOND, 0);
            // Declared once for all slots. Each slot assigns both values, since its valueList
            // always holds either its readings or its filler record.
            float low = 0, high = 0;

            for (int i = 0; i < keyList.size(); i++) {

                long longKey = (long) keyList.get(i);
                ArrayList valueList = new ArrayList();
                boolean isdatateFound = false;

                // When a slot key is among the filled keys, every one-entry map carrying that key
                // adds its record, so valueList gets all readings of the slot in list order.
                for (int k = 0; k < fillkeyList.size(); k++) {
                    long secondLongKey = (long) fillkeyList.get(k);
                    if (secondLongKey == longKey) {
                        for (int j = 0; j < fillIntervalHashList.size(); j++) {

                            HashMap finalFillHashMap = fillIntervalHashList.get(j);
                            if (finalFillHashMap == null) continue;
                            HeartRateRecord entry = (HeartRateRecord) finalFillHashMap.get(secondLongKey);
                            // Each map has exactly one key. Its text is parsed back to a number
                            // and compared with the slot key, which matches exactly for the maps
                            // whose get returned a record.
                            String unixTimeStamp = finalFillHashMap.keySet().toArray()[0].toString();
                            long unixTimeStampLong = Long.parseLong(unixTimeStamp);
                            if (entry != null && secondLongKey == unixTimeStampLong) {

                                valueList.add(entry);
                                Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, secondLongKey, entry.getHeartRate());
                            }
                        }
                        isdatateFound = true;
                    }
                }
                // A slot without readings takes its filler record from allintervalsHashList
                // instead, so no slot is missing from the chart.
                if (isdatateFound == false) {
                    for (int j = 0; j < allintervalsHashList.size(); j++) {
                        HashMap finalHashMap = allintervalsHashList.get(j);
                        if (finalHashMap == null) continue;
                        HeartRateRecord entry = (HeartRateRecord) finalHashMap.get(longKey);
                        String unixTimeStamp = finalHashMap.keySet().toArray()[0].toString();
                        long unixTimeStampLong = Long.parseLong(unixTimeStamp);
                        if (entry != null && longKey == unixTimeStampLong) {
                            valueList.add(entry);
                            Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, longKey, entry.getHeartRate());
                        }
                    }
                }
                if (valueList.size() > 0) {

                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

                    // Sorting by heart rate ascending puts the minimum first and the maximum last.
                    // Readings 70, 64 and 81 sort to 64, 70, 81, giving low 64 and high 81.
                    Collections.sort(valueList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                        }

                        public int compareRecords(HeartRateRecord r1, HeartRateRecord r2) {
                            // ascending
                            return r1.getHeartRate() - r2.getHeartRate();
                        }
                    });

                    // A single reading, or a filler record, gives a bar whose low equals its high.
                    if (valueList.size() == 1) {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        high = low;
                    } else {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        mdata = (HeartRateRecord) valueList.get(valueList.size() - 1);
                        high = mdata.getHeartRate();
                    }
                }
                // The key is split by the same powers of ten used to build it: a key ending in
                // 0451437 gives day 45, hour 14 and minute 37.
                long toDisplayYear = longKey / 10000000L;
                long dateIndex = longKey % 10000000L;
                long day = dateIndex / 10000L;
                long timeIndex = dateIndex % 10000L;
                int hour = (int) (timeIndex / 100L);
                int minute = (int) (timeIndex % 100L);

                Timber.tag(TAG).i("index: %d, day: %d, low %f, high %f", i, minute, low, high);
                // calendar2 is rebuilt from the decoded fields, so the axis label shows the slot's
                // odd-minute time.
                calendar2.set(Calendar.YEAR, (int) toDisplayYear);
                calendar2.set(Calendar.DAY_OF_YEAR, (int) day);
                calendar2.set(Calendar.MINUTE, minute);
                calendar2.set(Calendar.HOUR_OF_DAY, hour);
                calendar2.set(Calendar.SECOND, 0);
                calendar2.set(Calendar.MILLISECOND, 0);
                String dateString = DateUtils.formatDateTime(this, calendar2.getTimeInMillis(), FORMAT_SHOW_TIME);

                labelList.add(dateString);

                // end time 2 min later
                calendar2.add(Calendar.MINUTE, 2);
                // The marker text spans the slot, from the key's minute to two minutes later.
                markerLabels.add(dateString + " - " + DateUtils.formatDateTime(this, calendar2.getTimeInMillis(), FORMAT_SHOW_TIME));

                // x is the slot index. low is passed as high shadow and open, and high as low
                // shadow and close. Since open is never above close, no bar counts as decreasing,
                // and a bar whose low equals its high has open equal to close.
                yVals.add(new CandleEntry(i, low, high, low, high));
            }

            // Space on each side of a candle, as a share of its slot. Slots are 1 apart.
            uEndIndex = 0.2f;

        }
        //endregion
        //region days
        else if(selectedSegment == R.id.button_segment_days) {
            // Day view: 24 hourly slots keyed year × 100,000 + day of year × 100 + hour, which
            // fits in an int. Day of year 45 at hour 14 gives the year followed by 04514.
            Map<Integer, ArrayList> cellHashMap = new HashMap<>();
            List<HashMap> allintervalsHashList = new ArrayList<HashMap>();
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(rangeStartMillis);
            // Slots start at local midnight of the range's day, whatever hour rangeStartMillis
            // holds.
            CalendarUtils.startOfDay(calendar1);

            // create empty data for each hour
            for (int i = 0; i <= 23; i++) {
                int currentHour = calendar1.get(Calendar.HOUR_OF_DAY);
                int currentYear = calendar1.get(Calendar.YEAR);
                int currentDay = calendar1.get(Calendar.DAY_OF_YEAR);
                int tempCalenderId = (currentYear * 100000) + (currentDay * 100) + currentHour;
                HeartRateRecord entry = new HeartRateRecord(0, calendar1.getTimeInMillis(), "", "heartrate");
                ArrayList temp = cellHashMap.get(tempCalenderId);
                if (temp == null) {
                    temp = new ArrayList();
                    cellHashMap.put(tempCalenderId, temp);
                }
                temp.add(entry);
                HashMap intervalHashMap = new HashMap();
                intervalHashMap.put(tempCalenderId, entry);
                allintervalsHashList.add(intervalHashMap);
                calendar1.add(Calendar.HOUR_OF_DAY, 1);
            }

            List keyList = new ArrayList(cellHashMap.keySet());

            //Sort keyList
            Collections.sort(keyList);

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(rangeStartMillis);
            CalendarUtils.startOfDay(calendar);

            long startTime = calendar.getTimeInMillis();

            // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is within int range. Readings from
            // midnight up to just before the next midnight count.
            long endTime = startTime + (24 * 60 * 60 * 1000);
            double totalAvg = 0;
            int countAvg = 0;


            Map<Integer, ArrayList> fillHashMap = new HashMap<>();
            List<HashMap> fillIntervalHashList = new ArrayList<HashMap>();

            for (int i = 0; i < records.size(); i++) {
                HeartRateRecord item = (HeartRateRecord) records.get(i);
                if (item.getTimestamp() >= startTime && item.getTimestamp() < endTime) {
                    // As in the hour view, the average comes from result and the bars from
                    // getHeartRate.
                    totalAvg += item.result;
                    selectedRecords.add(item);
                    countAvg++;
                    calendar.setTimeInMillis(item.getTimestamp());
                    int year = calendar.get(Calendar.YEAR);
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int tempCalenderId = (year * 100000) + (day * 100) + hour;
                    ArrayList temp = fillHashMap.get(tempCalenderId);
                    if (temp == null) {
                        temp = new ArrayList();
                        fillHashMap.put(tempCalenderId, temp);
                    }
                    temp.add(item);
                    HashMap intervalHashMap = new HashMap();
                    intervalHashMap.put(tempCalenderId, item);
                    fillIntervalHashList.add(intervalHashMap);
                }
            }

            List fillkeyList = new ArrayList(fillHashMap.keySet());
            Collections.sort(fillkeyList);

            avg = totalAvg / countAvg;
            float low = 0, high = 0;
            // The same calendar is reset to the start of the day and then reused to turn each slot
            // key back into a time.
            calendar.setTimeInMillis(rangeStartMillis);
            CalendarUtils.startOfDay(calendar);

            for (int i = 0; i < keyList.size(); i++) {

                int intKey = (int) keyList.get(i);
                ArrayList valueList = new ArrayList();
                boolean isdatateFound = false;

                // Same matching as the hour view but with int keys: a slot with readings collects
                // them all, and one without readings falls back to its filler record.
                for (int k = 0; k < fillkeyList.size(); k++) {
                    int secondintKey = (int) fillkeyList.get(k);
                    if (secondintKey == intKey) {
                        isdatateFound = true;
                        for (int j = 0; j < fillIntervalHashList.size(); j++) {

                            HashMap finalFillHashMap = fillIntervalHashList.get(j);
                            if (finalFillHashMap == null) continue;
                            HeartRateRecord entry = (HeartRateRecord) finalFillHashMap.get(secondintKey);
                            String unixTimeStamp = finalFillHashMap.keySet().toArray()[0].toString();
                            int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                            if (entry != null && secondintKey == unixTimeStampInt) {

                                valueList.add(entry);
                                Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, secondintKey, entry.getHeartRate());
                            }
                        }
                    }
                }
                if (isdatateFound == false) {
                    for (int j = 0; j < allintervalsHashList.size(); j++) {
                        HashMap finalHashMap = allintervalsHashList.get(j);
                        if (finalHashMap == null) continue;
                        HeartRateRecord entry = (HeartRateRecord) finalHashMap.get(intKey);
                        String unixTimeStamp = finalHashMap.keySet().toArray()[0].toString();
                        int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                        if (entry != null && intKey == unixTimeStampInt) {
                            valueList.add(entry);
                            Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, intKey, entry.getHeartRate());
                        }

                    }
                }
                if (valueList.size() > 0) {

                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

                    Collections.sort(valueList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                        }

                        public int compareRecords(HeartRateRecord r1, HeartRateRecord r2) {
                            // ascending
                            return r1.getHeartRate() - r2.getHeartRate();
                        }
                    });


                    if (valueList.size() == 1) {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        high = low;
                    } else {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        mdata = (HeartRateRecord) valueList.get(valueList.size() - 1);
                        high = mdata.getHeartRate();
                    }
                }
                // A key ending in 04514 splits into day 45 and hour 14.
                int toDisplayYear = intKey / 100000;
                int dateIndex = intKey % 100000;
                int day = dateIndex / 100;
                int hour = dateIndex % 100;

                Timber.tag(TAG).i("index: %d, day: %d, low %f, high %f",i, hour,low,high);
                calendar.set(Calendar.YEAR, toDisplayYear);
                calendar.set(Calendar.DAY_OF_YEAR, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);

                // The axis shows only the slot's time; the marker text adds the abbreviated date
                // and the end hour.
                labelList.add(DateUtils.formatDateTime(this, calendar.getTimeInMillis(), FORMAT_SHOW_TIME));
                String dateString = DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                        FORMAT_SHOW_TIME | FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_TIME | FORMAT_ABBREV_MONTH);

                // end time 1 hr later
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                String hourString = DateUtils.formatDateTime(this, calendar.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
                markerLabels.add(dateString + " - " + hourString);

                yVals.add(new CandleEntry(i, low, high, low, high));
            }

            uEndIndex = 0.2f;

        }
        //endregion
        //region weeks
        else if(selectedSegment == R.id.button_segment_weeks)
        {
            // Week view: 7 daily slots keyed year × 1,000 + day of year. Day of year never passes
            // 366, so it fits the three digits; day 45 gives the year followed by 045.
            final int calendarId = 1000;
            int index = 0;
            Map<Integer, ArrayList> cellHashMap = new HashMap<>();
            List<HashMap> allintervalsHashList = new ArrayList<>();
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(rangeStartMillis);
            CalendarUtils.startOfDay(calendar1);

            // use monday as start of the week
            calendar1.set(Calendar.DAY_OF_WEEK, 2);

            // create empty data for each day
            for (int i = 0; i < 7; i++) {
                // Days past a year end restart at day 1 under the next year, so year × 1,000 still
                // sorts them after the old year's days.
                int currentDay = calendar1.get(Calendar.DAY_OF_YEAR);
                int currentYear = calendar1.get(Calendar.YEAR);
                int tempCalenderId = (currentYear * calendarId) + (currentDay );
                HeartRateRecord entry = new HeartRateRecord(0, calendar1.getTimeInMillis(), "", "heartrate");
                ArrayList temp = cellHashMap.get(tempCalenderId);
                if (temp == null) {
                    temp = new ArrayList();
                    cellHashMap.put(tempCalenderId, temp);
                }
                temp.add(entry);
                HashMap intervalHashMap = new HashMap();
                intervalHashMap.put(tempCalenderId, entry);
                allintervalsHashList.add(intervalHashMap);
                calendar1.add(Calendar.DAY_OF_YEAR, 1);
            }

            List keyList = new ArrayList(cellHashMap.keySet());
            //Sort keyList
            Collections.sort(keyList);

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(rangeStartMillis);
            // use monday as start of the week
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            CalendarUtils.startOfDay(calendar);
            long startTime = calendar.getTimeInMillis();
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits an int, so this product
            // does not overflow.
            long endTime = startTime + (7 * 24 * 60 * 60 * 1000);
            double totalAvg = 0;
            int countAvg = 0;

            Map<Integer, ArrayList> fillHashMap = new HashMap<>();
            List<HashMap> fillIntervalHashList = new ArrayList<HashMap>();

            for (int i = 0; i < records.size(); i++) {
                HeartRateRecord item = (HeartRateRecord) records.get(i);

                if (item.getTimestamp() >= startTime && item.getTimestamp() < endTime) {
                    totalAvg += item.result;
                    selectedRecords.add(item);
                    countAvg++;
                    calendar.setTimeInMillis(item.getTimestamp());
                    int year = calendar.get(Calendar.YEAR);
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    int tempCalenderId = (year * calendarId) + (day );
                    ArrayList temp = fillHashMap.get(tempCalenderId);
                    if (temp == null) {
                        temp = new ArrayList();
                        fillHashMap.put(tempCalenderId, temp);
                    }
                    temp.add(item);
                    HashMap intervalHashMap = new HashMap();
                    intervalHashMap.put(tempCalenderId, item);
                    fillIntervalHashList.add(intervalHashMap);
                }
            }

            List fillkeyList = new ArrayList(fillHashMap.keySet());
            // Sort keyList
            Collections.sort(fillkeyList);


            // Reset before decoding; each slot then sets year and day of year on this calendar.
            calendar.setTimeInMillis(rangeStartMillis);
            CalendarUtils.startOfDay(calendar);

            avg = totalAvg / countAvg;
            float low = 0, high = 0;

            for (int i = 0; i < keyList.size(); i++) {
                int intKey = (int) keyList.get(i);
                ArrayList valueList = new ArrayList();
                boolean isdatateFound = false;
                for (int k = 0; k < fillkeyList.size(); k++) {
                    int secondintKey = (int) fillkeyList.get(k);
                    if (secondintKey == intKey) {
                        isdatateFound = true;
                        for (int j = 0; j < fillIntervalHashList.size(); j++) {

                            HashMap finalFillHashMap = fillIntervalHashList.get(j);
                            if (finalFillHashMap == null) continue;
                            HeartRateRecord entry = (HeartRateRecord) finalFillHashMap.get(secondintKey);
                            String unixTimeStamp = finalFillHashMap.keySet().toArray()[0].toString();
                            int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                            if (entry != null && secondintKey == unixTimeStampInt) {

                                valueList.add(entry);
                                Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, secondintKey, entry.getHeartRate());
                            }
                        }
                    }
                }
                if (isdatateFound == false) {
                    for (int j = 0; j < allintervalsHashList.size(); j++) {
                        HashMap finalHashMap = allintervalsHashList.get(j);
                        if (finalHashMap == null) continue;
                        HeartRateRecord entry = (HeartRateRecord) finalHashMap.get(intKey);
                        String unixTimeStamp = finalHashMap.keySet().toArray()[0].toString();
                        int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                        if (entry != null && intKey == unixTimeStampInt) {
                            valueList.add(entry);
                            Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, intKey, entry.getHeartRate());
                        }
                    }
                }
                if (valueList.size() > 0) {
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

                    Collections.sort(valueList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                        }

                        public int compareRecords(HeartRateRecord r1, HeartRateRecord r2) {
                            // ascending
                            return r1.getHeartRate() - r2.getHeartRate();
                        }
                    });

                    if (valueList.size() == 1) {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        high = low;
                    } else {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        mdata = (HeartRateRecord) valueList.get(valueList.size() - 1);
                        high = mdata.getHeartRate();
                    }
                }

                // A key ending in 045 splits into day 45.
                int toDisplayYear = intKey / calendarId;
                int day = intKey % calendarId;

                Timber.tag(TAG).i("index: %d, day: %d, low %f, high %f",i, day,low,high);

                calendar.set(Calendar.YEAR, toDisplayYear);
                calendar.set(Calendar.DAY_OF_YEAR, day);
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the same indexes
                // that getShortWeekdays uses, so the short name matches.
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

                labelList.add(new DateFormatSymbols().getShortWeekdays()[weekDay]);
                // The marker shows the abbreviated weekday with the abbreviated month and day,
                // without the year.
                markerLabels.add(DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                        FORMAT_SHOW_WEEKDAY | FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_WEEKDAY | FORMAT_ABBREV_MONTH));

                // index counts up with i, so the x positions run from 0 to 6.
                yVals.add(new CandleEntry(index++, low, high, low, high));
            }

            // More space around the candles of the 7-slot week than for the other views.
            uEndIndex = 0.35f;

        }
        //endregion
        //region months
        else if (selectedSegment == R.id.button_segment_months)
        {
            // Month view: one slot per day keyed year × 100,000 + day of year × 100 + month, with
            // the month 0-based as Calendar returns it. Day of year 45 in month 1 gives the year
            // followed by 04501.
            final int calendarId = 100000;
            int index = 0;
            Map<Integer, ArrayList> cellHashMap = new HashMap<Integer, ArrayList>();
            List<HashMap> allintervalsHashList = new ArrayList<HashMap>();
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(rangeStartMillis);
            CalendarUtils.startOfDay(calendar1);

            // number of day in a month runs between 28 to 31
            calendar1.set(Calendar.DAY_OF_MONTH, calendar1.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Setting the month's last day and reading it back gives the slot count, so a 30-day
            // month yields 30 slots.
            int maxDate = calendar1.get(Calendar.DAY_OF_MONTH);

            // Back to day 1 so the slots start at the month's first day.
            calendar1.set(Calendar.DAY_OF_MONTH, 1);

            // create empty data for each day
            for (int i = 0; i < maxDate; i++) {
                int currentDay = calendar1.get(Calendar.DAY_OF_YEAR);
                int currentMonth = calendar1.get(Calendar.MONTH);
                int currentYear = calendar1.get(Calendar.YEAR);
                int tempCalenderId = (currentYear * calendarId) + (currentDay * 100) + currentMonth;
                HeartRateRecord entry = new HeartRateRecord(0, calendar1.getTimeInMillis(), "", "heartrate");
                ArrayList temp = cellHashMap.get(tempCalenderId);
                if (temp == null) {
                    temp = new ArrayList();
                    cellHashMap.put(tempCalenderId, temp);
                }
                temp.add(entry);
                HashMap intervalHashMap = new HashMap();
                intervalHashMap.put(tempCalenderId, entry);
                allintervalsHashList.add(intervalHashMap);
                calendar1.add(Calendar.DAY_OF_YEAR, 1);
            }

            List keyList = new ArrayList(cellHashMap.keySet());
            //Sort keyList
            Collections.sort(keyList);

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(rangeStartMillis);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            CalendarUtils.startOfDay(calendar);
            // The range runs from day 1 of the range's month up to just before day 1 of the next
            // month, so month lengths need no table.
            long startTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH,1);
            long endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH,-1);

            double totalAvg = 0;
            int countAvg = 0;

            Map<Integer, ArrayList> fillHashMap = new HashMap<>();
            List<HashMap> fillIntervalHashList = new ArrayList<HashMap>();

            for (int i = 0; i < records.size(); i++) {
                HeartRateRecord item = (HeartRateRecord) records.get(i);
                if (item.getTimestamp() >= startTime && item.getTimestamp() < endTime) {
                    totalAvg += item.result;
                    selectedRecords.add(item);
                    countAvg++;
                    calendar.setTimeInMillis(item.getTimestamp());
                    int currentYear = calendar.get(Calendar.YEAR);
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int tempCalenderId = (currentYear * calendarId) + (day * 100) + month;
                    ArrayList temp = fillHashMap.get(tempCalenderId);
                    if (temp == null) {
                        temp = new ArrayList();
                        fillHashMap.put(tempCalenderId, temp);
                    }
                    temp.add(item);
                    HashMap intervalHashMap = new HashMap();
                    intervalHashMap.put(tempCalenderId, item);
                    fillIntervalHashList.add(intervalHashMap);
                }
            }

            List fillkeyList = new ArrayList(fillHashMap.keySet());
            //Sort keyList
            Collections.sort(fillkeyList);

            // A separate calendar decodes slot keys, since calendar was moved to the readings'
            // times.
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(rangeStartMillis);
            CalendarUtils.startOfDay(calendar2);
            avg = totalAvg / countAvg;
            float low = 0, high = 0;
            for (int i = 0; i < keyList.size(); i++) {

                int intKey = (int) keyList.get(i);
                ArrayList valueList = new ArrayList();
                boolean isdatateFound = false;

                for (int k = 0; k < fillkeyList.size(); k++) {
                    int secondintKey = (int) fillkeyList.get(k);
                    if (secondintKey == intKey) {
                        isdatateFound = true;
                        for (int j = 0; j < fillIntervalHashList.size(); j++) {

                            HashMap finalFillHashMap = fillIntervalHashList.get(j);
                            if (finalFillHashMap == null) continue;
                            HeartRateRecord entry = (HeartRateRecord) finalFillHashMap.get(secondintKey);
                            String unixTimeStamp = finalFillHashMap.keySet().toArray()[0].toString();
                            int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                            if (entry != null && secondintKey == unixTimeStampInt) {

                                valueList.add(entry);
                                Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, secondintKey, entry.getHeartRate());
                            }
                        }
                    }
                }
                if (isdatateFound == false) {
                    for (int j = 0; j < allintervalsHashList.size(); j++) {
                        HashMap finalHashMap = allintervalsHashList.get(j);
                        if (finalHashMap == null) continue;
                        HeartRateRecord entry = (HeartRateRecord) finalHashMap.get(intKey);
                        String unixTimeStamp = finalHashMap.keySet().toArray()[0].toString();
                        int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                        if (entry != null && intKey == unixTimeStampInt) {
                            valueList.add(entry);
                            Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, intKey, entry.getHeartRate());
                        }

                    }
                }
                if (valueList.size() > 0) {

                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

                    Collections.sort(valueList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                        }

                        public int compareRecords(HeartRateRecord r1, HeartRateRecord r2) {
                            // ascending
                            return r1.getHeartRate() - r2.getHeartRate();
                        }
                    });

                    if (valueList.size() == 1) {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        high = low;
                    } else {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        mdata = (HeartRateRecord) valueList.get(valueList.size() - 1);
                        high = mdata.getHeartRate();
                    }
                }
                // A key ending in 04501 splits into day of year 45 and month 1.
                int toDisplayYear = intKey / calendarId;
                int dateIndex = intKey % calendarId;
                int day = dateIndex / 100;
                int month = dateIndex % 100;
                Timber.tag(TAG).i("index: %d, day: %d, low %f, high %f",i, day,low,high);

                // Both day of year and month are set on the rebuilt calendar, and the axis label
                // reads its day of month.
                calendar2.set(Calendar.YEAR, toDisplayYear);
                calendar2.set(Calendar.DAY_OF_YEAR, day);
                calendar2.set(Calendar.MONTH, month);
                labelList.add(
                        "" + calendar2.get(Calendar.DAY_OF_MONTH)
                );
                // The marker shows the date with its year and an abbreviated month.
                markerLabels.add(DateUtils.formatDateTime(this, calendar2.getTimeInMillis(), FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH));

                yVals.add(new CandleEntry(index++, low, high, low, high));


            }

            uEndIndex = 0.2f;

        }
        //endregion
        //region years
        else if (selectedSegment == R.id.button_segment_years)
        {
            // Year view: 12 monthly slots keyed year × 100 + month, with the month from 0 to 11.
            final int calendarId = 100;
            int index = 0;
            Map<Integer, ArrayList> cellHashMap = new HashMap<>();
            List<HashMap> allintervalsHashList = new ArrayList<HashMap>();
            final Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(rangeStartMillis);
            // set start of the year
            calendar1.set(Calendar.MONTH, 0);
            calendar1.set(Calendar.DAY_OF_MONTH, 1);
            // Slots begin at midnight on January 1 of the range's year.
            CalendarUtils.startOfDay(calendar1);

            // create empty data for each month
            for (int i = 0; i < 12; i++) {
                int currentMonth = calendar1.get(Calendar.MONTH);
                int tempCalenderId = (calendar1.get(Calendar.YEAR) * calendarId) + currentMonth;
                HeartRateRecord entry = new HeartRateRecord(0, calendar1.getTimeInMillis(), "", "heartrate");
                ArrayList temp = cellHashMap.get(tempCalenderId);
                if (temp == null) {
                    temp = new ArrayList();
                    cellHashMap.put(tempCalenderId, temp);
                }
                temp.add(entry);
                HashMap intervalHashMap = new HashMap();
                intervalHashMap.put(tempCalenderId, entry);
                allintervalsHashList.add(intervalHashMap);
                calendar1.add(Calendar.MONTH, 1);
            }

            List keyList = new ArrayList(cellHashMap.keySet());
            //Sort keyList
            Collections.sort(keyList);

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(rangeStartMillis);
            // set start of the year
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            CalendarUtils.startOfDay(calendar);

            long startTime = calendar.getTimeInMillis();

            // The end is January 1 of the next year. Readings on or after startTime and before it
            // count.
            calendar.add(Calendar.YEAR, 1);
            long endTime = calendar.getTimeInMillis();
            double totalAvg = 0;
            int countAvg = 0;
            Map<Integer, ArrayList> fillHashMap = new HashMap<>();
            List<HashMap> fillIntervalHashList = new ArrayList<HashMap>();

            for (int i = 0; i < records.size(); i++) {
                HeartRateRecord item = (HeartRateRecord) records.get(i);
                if (item.getTimestamp() >= startTime && item.getTimestamp() < endTime) {
                    totalAvg += item.result;
                    selectedRecords.add(item);
                    countAvg++;
                    calendar.setTimeInMillis(item.getTimestamp());
                    int month = calendar.get(Calendar.MONTH);
                    int tempCalenderId = (calendar.get(Calendar.YEAR) * calendarId) + month;
                    ArrayList temp = fillHashMap.get(tempCalenderId);
                    if (temp == null) {
                        temp = new ArrayList();
                        fillHashMap.put(tempCalenderId, temp);
                    }
                    temp.add(item);
                    HashMap intervalHashMap = new HashMap();
                    intervalHashMap.put(tempCalenderId, item);
                    fillIntervalHashList.add(intervalHashMap);
                }
            }

            List fillkeyList = new ArrayList(fillHashMap.keySet());

            //Sort keyList
            Collections.sort(fillkeyList);


            Calendar calendar2 = Calendar.getInstance();
            avg = totalAvg / countAvg;
            float low = 0, high = 0;
            calendar2.setTimeInMillis(rangeStartMillis);
            // set start of the year
            calendar2.set(Calendar.MONTH, 0);
            calendar2.set(Calendar.DAY_OF_MONTH, 1);
            CalendarUtils.startOfDay(calendar2);

            for (int i = 0; i < keyList.size(); i++) {
                int intKey = (int) keyList.get(i);
                ArrayList valueList = new ArrayList();
                boolean isdatateFound = false;

                for (int k = 0; k < fillkeyList.size(); k++) {
                    int secondintKey = (int) fillkeyList.get(k);
                    if (secondintKey == intKey) {
                        isdatateFound = true;
                        for (int j = 0; j < fillIntervalHashList.size(); j++) {

                            HashMap finalFillHashMap = fillIntervalHashList.get(j);
                            if (finalFillHashMap == null) continue;
                            HeartRateRecord entry = (HeartRateRecord) finalFillHashMap.get(secondintKey);
                            String unixTimeStamp = finalFillHashMap.keySet().toArray()[0].toString();
                            int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                            if (entry != null && secondintKey == unixTimeStampInt) {

                                valueList.add(entry);
                                Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, secondintKey, entry.getHeartRate());
                            }
                        }
                    }
                }
                if (isdatateFound == false) {
                    for (int j = 0; j < allintervalsHashList.size(); j++) {
                        HashMap finalHashMap = allintervalsHashList.get(j);
                        if (finalHashMap == null) continue;
                        HeartRateRecord entry = (HeartRateRecord) finalHashMap.get(intKey);
                        String unixTimeStamp = finalHashMap.keySet().toArray()[0].toString();
                        int unixTimeStampInt = Integer.parseInt(unixTimeStamp);
                        if (entry != null && intKey == unixTimeStampInt) {
                            valueList.add(entry);
                            Timber.tag(TAG).i("index: %d, key: %d, heart rate: %d", i, intKey, entry.getHeartRate());
                        }

                    }
                }
                if (valueList.size() > 0) {

                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

                    Collections.sort(valueList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                        }

                        public int compareRecords(HeartRateRecord r1, HeartRateRecord r2) {
                            // ascending
                            return r1.getHeartRate() - r2.getHeartRate();
                        }
                    });


                    if (valueList.size() == 1) {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        high = low;
                    } else {
                        HeartRateRecord mdata = (HeartRateRecord) valueList.get(0);
                        low = mdata.getHeartRate();
                        mdata = (HeartRateRecord) valueList.get(valueList.size() - 1);
                        high = mdata.getHeartRate();
                    }
                }
                // A key of year × 100 + 7 gives month index 7.
                int toDisplayYear = intKey / calendarId;
                int month = intKey % calendarId;


                Timber.tag(TAG).i("index: %d, day: %d, low %f, high %f",i, month,low,high);

                calendar2.set(Calendar.YEAR, toDisplayYear);
                calendar2.set(Calendar.MONTH, month);
                // The short month name comes from exportHelper, looked up by the 0-based index.
                labelList.add(
                        exportHelper.getShortMonthName(month)
                );
                // The marker shows the abbreviated month with the year and no day.
                markerLabels.add(DateUtils.formatDateTime(this, calendar2.getTimeInMillis(), FORMAT_SHOW_YEAR | FORMAT_NO_MONTH_DAY | FORMAT_ABBREV_MONTH));

                yVals.add(new CandleEntry(index++, low, high, low, high));
            }

            uEndIndex = 0.2f;

        }
        //endregion
        else
        {
            // No segment matched, so an empty data set with no average line is drawn.
            uEndIndex = 0.2f;
            avg = 0;
        }

        // The data set label is never displayed, since configureChart turns the legend off.
        CandleDataSet set1 = new CandleDataSet(yVals, "Heart rate Chart");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);

        set1.setShadowColor(Color.DKGRAY);
        set1.setShadowWidth(0.7f);

        // Increasing and decreasing share one color, so bars look the same however open and close
        // compare. Equal values use the neutral color set below.
        set1.setDecreasingColor(Color.parseColor("#4cbe99"));
        set1.setIncreasingColor(Color.parseColor("#4cbe99"));
        set1.setDecreasingPaintStyle(Paint.Style.FILL);
        set1.setIncreasingPaintStyle(Paint.Style.FILL);

        set1.setNeutralColor(Color.BLUE);

        // uEndIndex is the bar space the region chose: 0.2 for most views and 0.35 for weeks.
        set1.setBarSpace(uEndIndex);
        set1.setHighlightLineWidth(0.25f);
        // With the candle body off, each bar is drawn in line form from low to high rather than as
        // a filled body.
        set1.setShowCandleBar(false);

        List dataSets = new ArrayList<>();
        dataSets.add(set1);

        // Kept in a field; the task posted at the end hands it to the chart only while it is
        // non-null.
        barData = new CandleData(dataSets);
        barData.setDrawValues(false);

        // Without a chart the data is built but not shown, and the summary and axis stay
        // untouched.
        if(chart == null) return;
        // Clears the old data before the new summary, limit line, formatter and marker are set.
        chart.clear();

        // update summary text below chart
        if(selectedRecords.size() > 1)
        {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

            // Sorts the in-range readings by heart rate to find the lowest and highest. Readings
            // 62, 90 and 75 give 62 BPM to 90 BPM in the range_heartrate text below dateLabel.
            Collections.sort(selectedRecords, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareRecords((HeartRateRecord) o1, (HeartRateRecord) o2);
                }

                public int compareRecords(HeartRateRecord r1, HeartRateRecord r2) {
                    // ascending
                    return r1.getHeartRate() - r2.getHeartRate();
                }
            });

            // The range text prints the result field of the first and last records, while the sort
            // used getHeartRate.
            String rangeHigh = selectedRecords.get(selectedRecords.size() - 1).result + " BPM";
            String rangeLow = selectedRecords.get(0).result + " BPM";
            summaryText.setText(dateLabel + "\n" + String.format(getString(R.string.range_heartrate), rangeLow, rangeHigh));
        }
        else if(selectedRecords.size() == 1)
        {
            // A single reading is shown as both ends of the range.
            String rangeValue = selectedRecords.get(0).result + " BPM";
            summaryText.setText(dateLabel + "\n" + String.format(getString(R.string.range_heartrate), rangeValue, rangeValue));
        }
        else
        {
            // With no reading in the period, dateLabel is followed by the no_data text.
            summaryText.setText(dateLabel + "\n" + getString(R.string.no_data));
        }

        YAxis leftAxis = chart.getAxisLeft();
        // Old limit lines are removed on every render, so only the current period's average is
        // drawn.
        leftAxis.removeAllLimitLines();

        // avg is 0 in the fallback branch or when the readings sum to 0. The NaN from an empty
        // period passes this test and is stopped by the size check.
        if(avg != 0)
        {
            if (selectedRecords.size() > 0)
            {
                // The line sits at the rounded average. Results 70, 71 and 75 sum to 216, average
                // 72.0, and the label shows 72.
                LimitLine averageLine = new LimitLine(Math.round(avg), String.format(getString(R.string.average_chart), "" + (int) Math.round(avg)));
                averageLine.setLineWidth(1f);
                averageLine.enableDashedLine(15f, 15f, 0f);
                averageLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                averageLine.setTextSize(10f);
                averageLine.setTypeface(this.chartTypeface);
                averageLine.setTextColor(Color.parseColor("#b2ffffff"));
                averageLine.setLineColor(Color.parseColor("#4cbe99"));
                leftAxis.addLimitLine(averageLine);
                // setDrawLimitLinesBehindData(false) draws the line over the bars.
                leftAxis.setDrawLimitLinesBehindData(false);
            }
        }

        // Styles the value text only; the values themselves stay hidden through
        // setDrawValues(false).
        styleDataSet(barData);

        final AxisBase labelXAxis = chart.getXAxis();
        final List<String> labels = labelList;

        // Maps an x value to its slot label by truncating to int. 3.0 and 3.4 both give labels[3],
        // -0.5 gives labels[0], and values at or past the list size give empty text.
        labelXAxis.setValueFormatter(new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value)
            {
                int x = (int)value;
                if(x < labels.size()) return (String)labels.get((int) x);
                else return "";
            }
        });

        // Half a slot of padding on each side keeps the first and last bars off the axis edges.
        // For the 24 day slots, x runs from -0.5 to 23.5.
        labelXAxis.setAxisMinimum(-0.5f);
        labelXAxis.setAxisMaximum(set1.getXMax() + 0.5f);

        // markerLabels is built in the same order as yVals, so label i belongs to the bar at x =
        // i, and the marker view receives the whole list.
        final ChartMarkerView markerView = new ChartMarkerView(this, R.layout.custom_marker_view);
        markerView.setValues(markerLabels);
        markerView.setChartView(chart);
        chart.setMarker(markerView);

        // Only candle data goes into the combined data; the other draw-order layers stay empty.
        final CombinedData data = new CombinedData();
        data.setData(barData);

        // Setting the data and invalidating run on the UI thread; runOnUiThread runs the task at
        // once when the caller is already on it.
        runOnUiThread(new Runnable()
        {
            public void run()
            {

                if(barData != null) {
                    setChartData(data);
                }

                chart.invalidate();
            }
        });
    }

    public final void setChartData(CombinedData data)
    {
        chart.setData(data);
    }

    /**
     * Moves the range back to the period holding the given time, but only when the current start
     * lies after that period, then recomputes periodOffset and refreshes the label. A range that
     * already starts at or before that period is kept.
     */
    public final void alignToPeriod(Calendar calendar)
    {

        if(selectedSegment == R.id.button_segment_hours)
        {
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            if(rangeStartMillis > calendar.getTimeInMillis()) {
                // Here the offset is measured from the new start to the current time, while the
                // other segments measure from the old start to the new one.
                periodOffset = CalendarUtils.hoursBetween(calendar.getTimeInMillis(), System.currentTimeMillis());
                rangeStartMillis = calendar.getTimeInMillis();
                updateDateLabel();
            }

        }
        else if(selectedSegment == R.id.button_segment_days)
        {
            CalendarUtils.startOfDay(calendar);
            if(rangeStartMillis > calendar.getTimeInMillis()) {
                periodOffset = CalendarUtils.daysBetween(rangeStartMillis, calendar.getTimeInMillis());
                rangeStartMillis = calendar.getTimeInMillis();
                updateDateLabel();
            }

        }
        else if (selectedSegment == R.id.button_segment_weeks)
        {
            CalendarUtils.startOfDay(calendar);
            long thisTime = calendar.getTimeInMillis();
            // set week to start on monday
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            // Setting Monday can land after the day in locales whose week starts on Sunday.
            // Stepping back seven days then gives the Monday that begins the record's week.
            if(calendar.getTimeInMillis() > thisTime) calendar.add(Calendar.DATE,-7);
            if(rangeStartMillis > calendar.getTimeInMillis()) {
                // The day gap is divided by 7 with integer division, so a 14-day gap gives offset
                // 2.
                periodOffset = CalendarUtils.daysBetween(rangeStartMillis, calendar.getTimeInMillis()) / 7;
                rangeStartMillis = calendar.getTimeInMillis();
                updateDateLabel();
            }

        }
        else if (selectedSegment == R.id.button_segment_months)
        {
            // Only the time of day is cleared, so the start becomes the record's own day. The
            // month view rebuilds from day 1 of that month anyway.
            CalendarUtils.startOfDay(calendar);
            if(rangeStartMillis > calendar.getTimeInMillis()) {
                Calendar other = Calendar.getInstance();
                other.setTimeInMillis(rangeStartMillis);
                periodOffset = CalendarUtils.monthsBetween(other,calendar);
                rangeStartMillis = calendar.getTimeInMillis();
                updateDateLabel();
            }

        }
        else if (selectedSegment == R.id.button_segment_years){
            CalendarUtils.startOfDay(calendar);
            // January 1 of the record's year.
            calendar.set(Calendar.DAY_OF_YEAR,1);
            if(rangeStartMillis > calendar.getTimeInMillis()) {
                periodOffset = CalendarUtils.yearsBetween(rangeStartMillis,calendar.getTimeInMillis());
                rangeStartMillis = calendar.getTimeInMillis();
                updateDateLabel();
            }

        }
    }

    /**
     * Sets rangeStartMillis from the current time and periodOffset for the selected segment. Hours
     * use the top of the hour, days midnight, weeks the Monday, months day 1, and years
     * January 1. Each goes back periodOffset periods.
     */
    public final void computeRangeStart()
    {
        Calendar calendar = Calendar.getInstance();
        if(selectedSegment == R.id.button_segment_hours)
        {
            calendar.setTime(new Date());
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            // At 14:25 with periodOffset 3, the start is 11:00 the same day.
            calendar.add(Calendar.HOUR_OF_DAY, -periodOffset);
            rangeStartMillis = calendar.getTimeInMillis();
        }
        else if(selectedSegment == R.id.button_segment_days)
        {
            calendar.setTime(new Date());
            CalendarUtils.startOfDay(calendar);
            // Offset 1 gives midnight at the start of yesterday.
            calendar.add(Calendar.DAY_OF_YEAR, -periodOffset);
            rangeStartMillis = calendar.getTimeInMillis();
        }
        else if (selectedSegment == R.id.button_segment_weeks)
        {
            calendar.setTime(new Date());
            CalendarUtils.startOfDay(calendar);
            long thisTime = calendar.getTimeInMillis();
            // set week to start on monday
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            // On a Sunday in a Sunday-first locale, setting Monday moves forward a day, so the
            // start steps back a week to the previous Monday.
            if(calendar.getTimeInMillis() > thisTime) calendar.add(Calendar.DATE,-7);
            // Then it goes back periodOffset whole weeks from that Monday.
            calendar.add(Calendar.WEEK_OF_YEAR, -periodOffset);
            rangeStartMillis = calendar.getTimeInMillis();
        }
        else if (selectedSegment == R.id.button_segment_months)
        {
            calendar.setTime(new Date());
            CalendarUtils.startOfDay(calendar);
            // Day 1, so that loadData loads the whole month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Offset 2 gives day 1 of the month two months back. Taking day 1 before subtracting
            // means a day near the month's end cannot be clamped into a shorter month.
            calendar.add(Calendar.MONTH, -periodOffset);
            rangeStartMillis = calendar.getTimeInMillis();
        }
        else if (selectedSegment == R.id.button_segment_years){
            calendar.setTime(new Date());
            CalendarUtils.startOfDay(calendar);
            calendar.set(Calendar.DAY_OF_YEAR,1);
            // Offset 1 gives January 1 of last year.
            calendar.add(Calendar.YEAR, -periodOffset);
            rangeStartMillis = calendar.getTimeInMillis();
        }
    }

    // region Chart Methods
    public final void configureChart(final CombinedChart chart)
    {
        // configure chart
        chart.setExtraBottomOffset(5f);

        // Horizontal grid lines come from the left axis only; the x axis draws none.
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getXAxis().setDrawGridLines(false);

        // Zooming is off in every form, and only dragging stays on.
        chart.setPinchZoom(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setHighlightFullBarEnabled(false);

        // Candle data draws in the third layer, and renderChart supplies only candle data.
        CombinedChart.DrawOrder[] drawOrder = new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR,
                CombinedChart.DrawOrder.BUBBLE,
                CombinedChart.DrawOrder.CANDLE,
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.SCATTER
        };

        chart.setDrawOrder(drawOrder);

        // The default typeface is stored for the axes here and for the average line label in
        // renderChart.
        this.chartTypeface = Typeface.DEFAULT;

        // An empty description removes the chart's corner text.
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        // An empty no-data text keeps a cleared chart blank.
        chart.setNoDataText("");
        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable dragging, disable scaling
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);

        chart.setPinchZoom(false);

        // Legend Settings
        chart.getLegend().setTextColor(Color.WHITE);
        // The legend is hidden, so its color setting applies only if it is turned back on.
        chart.getLegend().setEnabled(false);

        // Left Axis Settings
        final YAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setTypeface(this.chartTypeface);
        leftAxis.setTextSize(8f);
        leftAxis.setTextColor(Color.WHITE);
        // A fixed 40 to 160 scale for heart rates. It does not follow the data, so bars outside it
        // are cut off at the edges.
        leftAxis.setAxisMinimum(40f);
        leftAxis.setAxisMaximum(160f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setEnabled(true);

        //Right Axis Settings
        final YAxis rightAxis = chart.getAxisRight();

        rightAxis.removeAllLimitLines();
        rightAxis.setTypeface(this.chartTypeface);
        rightAxis.setTextSize(8f);
        rightAxis.setTextColor(Color.WHITE);
        rightAxis.setAxisMinimum(40f);
        rightAxis.setAxisMaximum(160f);
        // Configured like the left axis but not shown.
        rightAxis.setEnabled(false);

        final XAxis xl = chart.getXAxis();

        xl.setTypeface(this.chartTypeface);
        // The slot labels from renderChart's formatter appear below the chart.
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(8f);
        xl.setTextColor(Color.WHITE);
    }

    public final void styleDataSet(final ChartData dataSet)
    {
        // Applies the shared typeface and white size-8 value text to any chart data passed in.
        dataSet.setValueTypeface(this.chartTypeface);
        dataSet.setValueTextSize(8f);
        dataSet.setValueTextColor(Color.WHITE);
    }
    // endregion

    public final void updateDateLabel()
    {
        // Builds dateLabel for the period at rangeStartMillis and writes it to summaryText;
        // renderChart later adds the range or no-data line under it.
        String rangeStart = "";
        String rangeEnd = "";
        if(selectedSegment == R.id.button_segment_hours)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(rangeStartMillis);
            Calendar end = (Calendar)start.clone();
            // The hour range ends one hour after its start.
            end.add(Calendar.HOUR_OF_DAY,1);

            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            now.set(Calendar.MINUTE,0);
            now.set(Calendar.SECOND,0);
            now.set(Calendar.MILLISECOND,0);

            // A compareDays result of 0 picks the today string and 1 the yesterday string in the
            // branches below.
            int diffSpan = exportHelper.compareDays(start,now);
            int diffEnd = exportHelper.compareDays(end,now);
            // When start and end give the same compareDays result and it is at most 1, a single
            // day prefix goes before the start, and the end shows only its time.
            if(diffSpan == diffEnd && diffEnd <= 1)
            {
                if (exportHelper.compareDays(start, now) == 0)
                    rangeStart += getString(R.string.today);
                else if (exportHelper.compareDays(start, now) == 1)
                    rangeStart += getString(R.string.yesterday);
                rangeStart += " " + DateUtils.formatDateTime(this, start.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
                rangeEnd += DateUtils.formatDateTime(this, end.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
            }
            else
            {
                // Otherwise each end gets its own prefix, or an abbreviated date without year when
                // it is neither today nor yesterday.
                if (exportHelper.compareDays(start, now) == 0)
                    rangeStart += getString(R.string.today) + " " + DateUtils.formatDateTime(this, start.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
                else if (exportHelper.compareDays(start, now) == 1)
                    rangeStart += getString(R.string.yesterday) + " " + DateUtils.formatDateTime(this, start.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
                else
                    rangeStart += DateUtils.formatDateTime(this, start.getTimeInMillis(), (FORMAT_SHOW_TIME | FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_TIME | FORMAT_ABBREV_MONTH));

                if (exportHelper.compareDays(end, now) == 0)
                    rangeEnd += getString(R.string.today) + " " + DateUtils.formatDateTime(this, end.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
                else if (exportHelper.compareDays(end, now) == 1)
                    rangeEnd += getString(R.string.yesterday) + " " + DateUtils.formatDateTime(this, end.getTimeInMillis(), FORMAT_SHOW_TIME | FORMAT_ABBREV_TIME);
                else
                    rangeEnd += DateUtils.formatDateTime(this, end.getTimeInMillis(), (FORMAT_SHOW_TIME | FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_TIME | FORMAT_ABBREV_MONTH));
            }
            dateLabel = rangeStart + " - " + rangeEnd;
            summaryText.setText(dateLabel);
        }
        else if(selectedSegment == R.id.button_segment_days)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(rangeStartMillis);
            // The day label comes from exportHelper.formatDay.
            dateLabel = exportHelper.formatDay(rangeStartMillis);
            summaryText.setText(dateLabel);
            start.add(Calendar.DAY_OF_YEAR,1);
            // rangeEndMillis is one day after the start.
            rangeEndMillis = start.getTimeInMillis();
        }
        else if (selectedSegment == R.id.button_segment_weeks)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(rangeStartMillis);
            // set Monday as first day
            CalendarUtils.startOfDay(start);
            // startOfDay runs first and then Monday is set, so the start is midnight on that
            // Monday.
            start.set(Calendar.DAY_OF_WEEK, 2);
            final long startTime = start.getTimeInMillis();

            Calendar end = (Calendar)start.clone();
            // Six days after Monday is the Sunday that ends the week.
            end.add(Calendar.DATE,6);
            final long endTime = end.getTimeInMillis();

            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            CalendarUtils.startOfDay(now);

            // The short form without year is used only for the current week, when start, end and
            // today fall in one week as CalendarUtils.isSameWeek decides.
            if(CalendarUtils.isSameWeek(start,end) && CalendarUtils.isSameWeek(start,now))
            {
                // the year is left out of both labels here
                if (CalendarUtils.isSameMonth(start,end)) {
                    rangeStart = DateUtils.formatDateTime(this, startTime, (FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH));
                    // Within one month, the end shows only its day number after the start's month
                    // and day.
                    rangeEnd = "" + end.get(Calendar.DATE);
                } else {
                    rangeStart = DateUtils.formatDateTime(this, startTime, (FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH));
                    rangeEnd = DateUtils.formatDateTime(this, endTime, (FORMAT_NO_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH));
                }
            }
            else
            {
                // Other weeks show the year on both ends.
                rangeStart = DateUtils.formatDateTime(this, startTime, (FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH));
                rangeEnd = DateUtils.formatDateTime(this, endTime, (FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH));
            }
            dateLabel = rangeStart + " - " + rangeEnd;
            summaryText.setText(dateLabel);

        }
        else if (selectedSegment == R.id.button_segment_months)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(rangeStartMillis);
            // Month and year, without a day.
            dateLabel = DateUtils.formatDateTime(this, start.getTimeInMillis(), (FORMAT_SHOW_YEAR | FORMAT_NO_MONTH_DAY | FORMAT_ABBREV_MONTH));
            summaryText.setText(dateLabel);
            start.add(Calendar.MONTH,1);
            rangeEndMillis = start.getTimeInMillis();
        }
        else if (selectedSegment == R.id.button_segment_years)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(rangeStartMillis);
            // The year number only; rangeEndMillis becomes January 1 of the next year.
            dateLabel = "" + start.get(Calendar.YEAR);
            summaryText.setText(dateLabel);
            start.add(Calendar.YEAR,1);
            rangeEndMillis = start.getTimeInMillis();
        }
    }

    @Override
    public void onRecordsLoaded(List records) {
        // An empty result is ignored, which keeps the cached records and the chart. A non-empty
        // one replaces the cache that loadData checks, then renders.
        if(records.size() == 0) return;
        this.records = records;
        renderChart(records);
    }

    @Override
    public AdLoaderFactory createPresenterFactory() {
        // The base class receives the injected factory as its presenter factory.
        return this.adLoaderFactory;
    }

    @Override
    public void injectComponent(final AppComponent appComponent) {
        // Builds the Dagger component from the app component and an AdRequestModule on the app
        // context, then fills this activity's @Inject fields.
        DaggerBuilder.builder().appComponent(appComponent).adRequestModule(new AdRequestModule(appComponent.context())).build().inject(this);
    }
}
