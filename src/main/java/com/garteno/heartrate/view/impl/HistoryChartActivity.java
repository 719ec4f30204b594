/*
 * Shows heart-rate history as a range-bar chart with one bar per slot of the selected period:
 * two-minute slots of an hour, hours of a day, days of a week or month, or months of a year. The
 * segment group picks the period kind, and periodOffset counts periods back from the current one.
 * computeStartTime turns periodOffset into startTime, updateRangeLabel writes the heading, and
 * loadHistory either rebuilds from the cached records or asks the presenter for more; the
 * presenter's answer arrives through showRecords and goes into buildChart. buildChart groups
 * records into numeric slot keys, takes each slot's lowest and highest BPM, and writes a min/max
 * summary plus an average reference line. The period buttons and fast flings step between periods,
 * the menu starts an export, and activity results finish an export or an import.
 */
package com.garteno.heartrate.view.impl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.garteno.heartrate.R;
import com.garteno.heartrate.view.SegmentedGroup;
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

import common.ActivityHistoryChartBinding;
import common.AppComponent;
import common.AppPreferences;
import common.BasePresenter;
import common.CalendarUtils;
import common.ChartAxis;
import common.ChartDataBase;
import common.ChartEntry;
import common.ChartGestureListener;
import common.ChartTouchHandler;
import common.DaggerHistoryChartComponent;
import common.HeartRateMarkerView;
import common.HeartRateRecord;
import common.HexColor;
import common.HistoryChartModule;
import common.HistoryChartPresenter;
import common.HistoryChartView;
import common.HistoryHelper;
import common.HistoryImporter;
import common.HorizontalAxis;
import common.IRangeBarDataSet;
import common.IconDrawable;
import common.Inject;
import common.MixedChartData;
import common.PresenterFactory;
import common.RangeBarData;
import common.RangeBarDataSet;
import common.RangeBarEntry;
import common.ReferenceLine;
import common.ValueLabelFormatter;
import common.VerticalAxis;
import common.ViewportHandler;
import common.ViewportPreferences;

/**
 * Acts as the HistoryChartView the presenter drives, and is itself the listener for the segment
 * group and for both period buttons, so all navigation input arrives in onCheckedChanged and
 * onClick.
 */
public final class HistoryChartActivity extends BasePresenterActivity<HistoryChartPresenter, HistoryChartView> implements
    HistoryChartView, RadioGroup.OnCheckedChangeListener, View.OnClickListener
{
    public static final String TAG = HistoryChartActivity.class.getSimpleName();
    @Inject
    public PresenterFactory<HistoryChartPresenter> presenter;
    /**
     * View binding inflated in onCreate; the toolbar, chart, progress container, range text,
     * segment group and buttons below are all taken from it. It is set to null in onDestroy.
     */
    public ActivityHistoryChartBinding binding;
    @Inject
    public AppPreferences preferences;
    @Inject
    public ViewportPreferences viewportStore;
    @Inject
    public HistoryHelper historyHelper;

    public Toolbar toolbar;
    public CombinedChart chart;
    /**
     * Overlay whose children showProgress and hideProgress toggle; the inner Runnables reach it
     * through getProgressContainer.
     */
    public FrameLayout progressContainer = null;

    public SegmentedGroup segmentGroup;
    /**
     * Resource id of the checked segment button, which every period-dependent method branches on.
     * It stays 0 until onCreate checks the days button, and that difference is what makes the
     * first onCheckedChanged call run its full refresh.
     */
    public int segmentId;
    /**
     * Assigned Typeface.DEFAULT in styleChart and reused for the axis labels, the value text and
     * the average line label.
     */
    public Typeface typeface;
    /**
     * The RangeBarData that buildChart built last. It is stored before buildChart checks for a
     * chart, and the UI-thread Runnable only pushes data when this field is non-null.
     */
    public RangeBarData chartData = null;
    /**
     * Span passed to the presenter's loadRecords. It starts at 720 and grows only when loadHistory
     * computes a larger span, so it is never lowered once raised.
     */
    public int loadedDays = 720;
    public TextView rangeText;
    /**
     * Heading text written by updateRangeLabel. buildChart reuses it as the first line of
     * rangeText, with the min/max summary or the no-data text below it.
     */
    public String rangeLabel = "";
    /**
     * Cache of the last non-empty record list from showRecords; loadHistory rebuilds from it
     * without reloading while the needed span stays within loadedDays.
     */
    public ArrayList<HeartRateRecord> records = new ArrayList<>();
    /**
     * Set to true only by the previous/next buttons and reset by a segment change. While it is
     * false, buildChart lets clampStartDate pull the period back to the newest record. A fling
     * moves periods without touching this flag.
     */
    public boolean userNavigated = false;
    /**
     * Start of the displayed period in epoch milliseconds. It stays -1 until computeStartTime
     * runs, and clampStartDate may overwrite it.
     */
    public long startTime = -1L;
    /**
     * How many periods back from the current one the chart shows: 0 is the period containing now,
     * 1 is the one before it, and so on. moveToNextPeriod does not take it below 0.
     */
    public int periodOffset = 0;


    /**
     * Hands the injected factory to the base activity, which uses it to create the presenter that
     * later appears as attachedPresenter.
     */
    @Override
    public PresenterFactory<HistoryChartPresenter> getPresenter()
    {
        return presenter;
    }

    @Override
    public void inject(AppComponent component)
    {
        // Builds the Dagger component from the app component and a HistoryChartModule made with
        // its context, then fills this activity's @Inject fields (presenter factory, preferences,
        // viewport store, history helper).
        DaggerHistoryChartComponent.builder()
            .appComponent(component)
            .historyChartModule(new HistoryChartModule(component.getContext()))
            .build()
            .inject(this);
    }

    /**
     * Runs after onCreate, so the views, segment selection and startTime are already set, and then
     * asks for history once more.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        loadHistory();
    }

    /**
     * Chooses between redrawing from the cache and loading from the presenter. It compares a span
     * measured from startTime to now against loadedDays, so stepping far enough back makes the
     * load window larger.
     */
    public void loadHistory()
    {
        long endTime = System.currentTimeMillis();
        int days = 0;
        // The span is what CalendarUtils.hoursBetween returns for startTime..now, plus one so that
        // a span of zero still counts as one unit.
        days = CalendarUtils.hoursBetween(startTime, endTime);
        days += 1;

        // A non-empty cache that covers the span is drawn directly; showRecords later replaces the
        // cache whenever the presenter delivers a non-empty list.
        if (records.size() > 0 && days <= loadedDays) {
            buildChart(records);
        } else {
            // attachedPresenter comes from the base activity; while it is null nothing is
            // requested and the chart keeps its current content.
            BasePresenter presenter = attachedPresenter;
            if (presenter != null) {
                // Widens the request only beyond the initial 720; for example a span of 900 sets
                // loadedDays to 900 before loadRecords is called.
                if (days > 720) {
                    loadedDays = days;
                }

                ((HistoryChartPresenter) presenter).loadRecords(loadedDays);
            }
        }
    }

    /**
     * Starts an export through HistoryHelper. It is called directly or from the confirmation
     * dialog in onOptionsItemSelected, and the export later finishes in onActivityResult with
     * request code 102.
     */
    public void exportHistory()
    {
        // Keeps the screen on while the export runs, so the display does not turn off mid-export.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        historyHelper.startExport(this);
    }

    /**
     * Static entry points used by the anonymous gesture listener and the Runnables to reach this
     * activity's members through an explicit instance.
     */
    public static void flingPrevious(HistoryChartActivity activity)
    {
        activity.moveToPreviousPeriod();
    }

    public static void flingNext(HistoryChartActivity activity) {
        activity.moveToNextPeriod();
    }

    public static FrameLayout getProgressContainer(HistoryChartActivity activity) {
        return activity.progressContainer;
    }

    public static RangeBarData getChartData(HistoryChartActivity activity) {
        return activity.chartData;
    }

    /**
     * Used from the Runnable at the end of buildChart, which already runs on the UI thread, to
     * install the mixed chart data on the chart.
     */
    public static void pushChartData(HistoryChartActivity activity, MixedChartData data) {
        activity.applyChartData(data);
    }

    public final void applyChartData(MixedChartData data) {
        chart.setData(data);
    }

    /**
     * Goes one period forward only while there is a newer period to show; at offset 0, which is
     * the current period, the call does nothing, so the chart never moves past now.
     */
    public final void moveToNextPeriod() {
        if (periodOffset >= 1) {
            periodOffset--;
            computeStartTime();
            updateRangeLabel();
            loadHistory();
        }
    }

    /**
     * Goes one period back with no lower limit, then recomputes the start, rewrites the heading
     * and reloads, in that order, because loadHistory measures its span from the new startTime.
     */
    public final void moveToPreviousPeriod() {
        periodOffset++;
        computeStartTime();
        updateRangeLabel();
        loadHistory();
    }

    /**
     * Pulls startTime back to the period that contains the given time when startTime lies after
     * that period's start, and recomputes periodOffset to match. buildChart calls it with the
     * newest record's time so that the first view does not open on an empty period. The Calendar
     * argument is modified in place.
     */
    public final void clampStartDate(Calendar today)
    {
            if (segmentId == R.id.button_segment_hours) {
                // This is the caller's Calendar, not a copy, so truncating it to the hour also
                // changes endDate in buildChart.
                Calendar currentTime = today;
                currentTime.set(Calendar.MINUTE, 0);
                currentTime.set(Calendar.SECOND, 0);
                currentTime.set(Calendar.MILLISECOND, 0);

                if (startTime > currentTime.getTimeInMillis()) {
                    // The offset becomes the hour count from the truncated record hour to now; for
                    // example, a newest record from 09:40 at 14:10 gives the 09:00 hour and the
                    // count that hoursBetween returns for 09:00..14:10.
                    periodOffset = CalendarUtils.hoursBetween(currentTime.getTimeInMillis(), System.currentTimeMillis());
                    startTime = currentTime.getTimeInMillis();
                    updateRangeLabel();
                }
            } else if (segmentId == R.id.button_segment_days) {
                Calendar currentTime = today;
                CalendarUtils.startOfDay(currentTime);
                if (startTime > currentTime.getTimeInMillis()) {
                    periodOffset = CalendarUtils.daysBetween(startTime, currentTime.getTimeInMillis());
                    startTime = currentTime.getTimeInMillis();
                    updateRangeLabel();
                }
            } else if (segmentId == R.id.button_segment_weeks) {
                Calendar currentTime = today;
                CalendarUtils.startOfDay(currentTime);
                long currentDate = currentTime.getTimeInMillis();

                // Setting the weekday moves the Calendar within its locale's week, so where weeks
                // start on Sunday and the record is on a Sunday, Monday lands on the following
                // day; the check below handles that case.
                currentTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // If the real startTime is the monday of the next week, subtract 7 to maintain the selected time period
                if (currentTime.getTimeInMillis() > currentDate) {
                    currentTime.add(Calendar.DAY_OF_YEAR, -7);
                }

                if (startTime > currentTime.getTimeInMillis()) {
                    // The day count between the two starts is divided by 7 with integer division,
                    // so 14 days gives an offset of 2 and 13 days gives 1.
                    periodOffset = CalendarUtils.daysBetween(startTime, currentTime.getTimeInMillis()) / 7;
                    startTime = currentTime.getTimeInMillis();
                    updateRangeLabel();
                }
            } else if (segmentId == R.id.button_segment_months) {
                Calendar currentTime = today;
                CalendarUtils.startOfDay(currentTime);
                if (startTime > currentTime.getTimeInMillis()) {
                    Calendar oldStartCal = Calendar.getInstance();
                    oldStartCal.setTimeInMillis(startTime);

                    // Months are counted on Calendar fields through CalendarUtils.monthsBetween
                    // rather than from milliseconds, so months of different lengths each count as
                    // one.
                    periodOffset = CalendarUtils.monthsBetween(oldStartCal, currentTime);
                    startTime = currentTime.getTimeInMillis();
                    updateRangeLabel();
                }
            } else if (segmentId == R.id.button_segment_years) {
                Calendar currentTime = today;
                CalendarUtils.startOfDay(currentTime);
                // Years start on day 1 of the year at midnight, which matches the start that
                // computeStartTime produces for the years segment.
                currentTime.set(Calendar.DAY_OF_YEAR, 1);

                if (startTime > currentTime.getTimeInMillis()) {
                    periodOffset = CalendarUtils.yearsBetween(startTime, currentTime.getTimeInMillis());
                    startTime = currentTime.getTimeInMillis();
                    updateRangeLabel();
                }
            }
    }

    /**
     * Derives startTime from now and periodOffset for the selected segment. Each branch first
     * truncates now to the start of its unit and then subtracts periodOffset units. For example,
     * hours at 14:25 with offset 3 gives 11:00 today.
     */
    public final void computeStartTime() {
        Calendar cal = Calendar.getInstance();
        if (segmentId == R.id.button_segment_hours) {
            cal.setTime(new Date());
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Subtracting on HOUR_OF_DAY lets Calendar roll back across midnight, so offset 15 at
            // 14:00 gives 23:00 on the previous day.
            cal.add(Calendar.HOUR_OF_DAY, -periodOffset);

            startTime = cal.getTimeInMillis();
        } else if (segmentId == R.id.button_segment_days) {
            cal.setTime(new Date());
            CalendarUtils.startOfDay(cal);
            cal.add(Calendar.DAY_OF_YEAR, -periodOffset);
            startTime = cal.getTimeInMillis();
        } else if (segmentId == R.id.button_segment_weeks) {
            cal.setTime(new Date());
            CalendarUtils.startOfDay(cal);
            long currentDate = cal.getTimeInMillis();

            // Same Monday adjustment as in clampStartDate; if today is Sunday in a Sunday-first
            // locale, Monday is tomorrow and the -7 below takes the Monday before today instead.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // If the real startTime is the monday of the next week, subtract 7 to maintain the selected time period
            if (cal.getTimeInMillis() > currentDate) {
                cal.add(Calendar.DAY_OF_YEAR, -7);
            }

            // After the Monday is chosen, each step of periodOffset moves one whole week back.
            cal.add(Calendar.WEEK_OF_YEAR, -periodOffset);
            startTime = cal.getTimeInMillis();
        } else if (segmentId == R.id.button_segment_months) {
            cal.setTime(new Date());
            CalendarUtils.startOfDay(cal);
            // Only the time of day is reset here, so the day of the month is kept; buildChart
            // moves to day 1 itself when it builds the month's slots and range.
            cal.add(Calendar.MONTH, -periodOffset);
            startTime = cal.getTimeInMillis();
        } else if (segmentId == R.id.button_segment_years) {
            cal.setTime(new Date());
            CalendarUtils.startOfDay(cal);
            // Day of year 1 plus subtracting years gives the first of January offset years back,
            // at midnight.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.YEAR, -periodOffset);
            startTime = cal.getTimeInMillis();
        }
    }

    /**
     * Called by the presenter with loaded records. An empty result is ignored, so the previous
     * cache and chart stay as they were; a non-empty one replaces the cache and is drawn.
     */
    @Override
    public void showRecords(ArrayList<HeartRateRecord> records)
    {
        if (records.size() == 0) { return; }

        this.records = records;
        buildChart(records);
    }

    /**
     * Installs the binding's toolbar as the support action bar before setting its title and
     * display options.
     */
    public final void setupToolbar()
    {
        setSupportActionBar(toolbar);
        // Any exception here, such as getSupportActionBar returning null, is printed and
        // swallowed, so a toolbar problem does not stop onCreate.
        try {
            toolbar.setTitle(R.string.history_graph);

            ActionBar bar = getSupportActionBar();
            bar.setDisplayOptions(14);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the record list into one RangeBarEntry per slot of the selected period, then updates
     * the summary text, the average line, the x-axis bounds and the marker, and finally hands the
     * data to the chart on the UI thread. Each segment branch follows the same pattern: build
     * placeholder slots, bucket the in-range records by the same key, and for each slot take the
     * lowest and highest BPM of its records or of its placeholder.
     */
    @SuppressLint( {"UseSparseArrays", "SetTextI18n"})
    public final void buildChart(ArrayList<HeartRateRecord> list)
    {
        ArrayList<RangeBarEntry> entries = new ArrayList<>();
        RangeBarData data = null;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> labelGuide = new ArrayList<>();
        // An empty list returns before anything is built or cleared, so the chart, chartData and
        // rangeText keep what they showed before.
        if (list.size() == 0) {return;}
        // period list will hold only entries that lie within the date range that is currently selected
        ArrayList<HeartRateRecord> periodList = new ArrayList<>();
        float barWidth = 0.2f;
        double average = 0;
        // End date is last list item's timestamp
        long endTimestamp = list.get(list.size() - 1).getTimestamp();
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTimestamp);

        // Move the start back to the period of the newest record if it lies beyond it
        if (!userNavigated) {
            // Only automatic views are clamped; after a button press the user's chosen period
            // stays as it is, even when it holds no records.
            clampStartDate(endDate);
        }

        // Compute chart X values based on button segment selection
        if (segmentId == R.id.button_segment_hours) {
            // One bar for every two minutes of the selected hour
            HashMap<Long,ArrayList<HeartRateRecord>> hours = new HashMap<>();
            // Create an ArrayList with all available time slots, so the chart will be continuous
            ArrayList<HashMap<Long,HeartRateRecord>> emptyEntries = new ArrayList<>();
            // Start at the beginning of the selected hour

            Calendar startCal = Calendar.getInstance();
            // The hour slot grid starts at the top of the hour that contains startTime.
            startCal.setTimeInMillis(startTime);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            long startTimestamp = startCal.getTimeInMillis();
            // The grid starts at minute 1, so the 30 slots below sit on the odd minutes 1, 3, ...,
            // 59, each covering the even minute before it and its own odd minute.
            startCal.add(Calendar.MINUTE, 1);

            // Fill hours hashmap with empty entries (1 hour) to keep graph continuous. Init every 2 minutes
            for (int i = 0; i < 30; i++) {
                long mins = startCal.get(Calendar.MINUTE);
                // Keys pack year, day of year, hour and minute into one long; day 45 at 13:07 of
                // year Y gives Y*10000000 + 450000 + 1300 + 7. Each field has its own digit range,
                // so sorting the keys sorts the slots by time.
                long key = (startCal.get(Calendar.YEAR) * 10000000L + startCal.get(Calendar.DAY_OF_YEAR) * 10000L) + (startCal.get(Calendar.HOUR_OF_DAY) * 100L) + mins;
                HeartRateRecord empty = new HeartRateRecord(0, startCal.getTimeInMillis(), "", "heartrate");
                ArrayList<HeartRateRecord> h4ax = hours.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    hours.put(key, h4ax);
                }
                h4ax.add(empty);
                HashMap<Long,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, empty);
                emptyEntries.add(dev);

                startCal.add(Calendar.MINUTE, 2);
            }

            // The map's key set has no order, so the keys are sorted to give bars chronological x
            // indices 0..29.
            List<Long> empties = new ArrayList<Long>(hours.keySet());
            Collections.sort(empties);

            // For each entry, store timestamp in an array, in order to compare with the real records
            final HashMap<Long,ArrayList<HeartRateRecord>> actualRecords = new HashMap<>();
            ArrayList<HashMap<Long,HeartRateRecord>> actualEntries = new ArrayList<>();

            int actualCount = 0;
            double actualTotal = 0;

            for (int i = 0; i < list.size(); i++) {
                HeartRateRecord record = list.get(i);

                // Keeps only records inside the selected hour, with an inclusive start and an
                // exclusive end; a record at exactly start + 3,600,000 ms belongs to the next
                // hour.
                if (record.getTimestamp() < startTimestamp || record.getTimestamp() >= startTimestamp + 60 * 60 * 1000) { continue; }
                actualTotal += record.heartRate;
                periodList.add(record);

                actualCount++;
                startCal.setTimeInMillis(record.getTimestamp());
                long mins = startCal.get(Calendar.MINUTE);

                int add = 1; // Even minutes move to the next odd minute, where the two-minute slots lie
                // Even minutes are moved up to the odd slot minute, so minute 0 maps to slot 1,
                // minute 58 to slot 59, and minute 59 stays 59; every record therefore lands on a
                // key that exists in the placeholder grid.
                long key = (startCal.get(Calendar.YEAR) * 10000000L + startCal.get(Calendar.DAY_OF_YEAR) * 10000L) + (startCal.get(Calendar.HOUR_OF_DAY) * 100L) + (mins % 2 == 0 ? mins + add : mins);
                ArrayList<HeartRateRecord> h4ax = actualRecords.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    actualRecords.put(key, h4ax);
                }
                h4ax.add(record);
                HashMap<Long,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, record);

                actualEntries.add(dev);
            }
            List<Long> recordsets = new ArrayList<Long>(actualRecords.keySet());
            Collections.sort(recordsets);

            // When no record falls in the hour this is 0.0/0 and gives NaN; the later check on
            // periodList's size is what prevents a NaN average line from being drawn.
            average = actualTotal / actualCount;

            // Calendar reused for every slot to turn its key back into a time for the labels; only
            // its fields are overwritten per slot.
            Calendar key2 = Calendar.getInstance();
            key2.setTimeInMillis(startTimestamp);
            key2.set(Calendar.MINUTE, 0);
            key2.set(Calendar.SECOND, 0);
            key2.set(Calendar.MILLISECOND, 0);
            float lowerbound = 0;
            float upperbound = 0;
            // One bar per placeholder key, in sorted order, so the bar index i is also the slot's
            // position in the hour.
            for (int i = 0; i < empties.size(); i++) {
                Long key = empties.get(i);

                // Check if a bar exists for this timestamp
                // Create an empty list to place actual values (or not, if no actual data was found)
                ArrayList<HeartRateRecord> actualValues = new ArrayList<>();
                // Look for actual heartrate readings for this slot
                boolean hasActual = false;
                // Matches the slot key against the sorted keys of real records; a match collects
                // every record with that key by scanning the single-entry maps in actualEntries.
                for (int j = 0; j < recordsets.size(); j++) {
                    long actualKey = recordsets.get(j);

                    // If an actual key was found, add to values
                    if (actualKey == key) {
                        // And inflate it to list
                        for (int h = 0; h < actualEntries.size(); h++) {
                            HashMap<Long,HeartRateRecord> record = actualEntries.get(h);
                            if (record == null) {continue;}
                            HeartRateRecord actualReading = record.get(actualKey);
                            // Each map holds exactly one key, so its first key is the slot key of
                            // that record; the comparison keeps only records from this slot.
                            long actualReadingTS = Long.parseLong(record.keySet().toArray()[0].toString());
                            if (actualReading == null || actualKey != actualReadingTS) { continue; }

                            actualValues.add(actualReading);
                        }
                        hasActual = true;
                    }
                }

                // If no actual reading was found for this slot, the empty placeholder is used
                if (!hasActual) {
                    // Slots without real readings get their placeholder record, so actualValues is
                    // not empty for any slot of the grid and the bounds below are taken from it.
                    for (int h = 0; h < emptyEntries.size(); h++) {
                        HashMap<Long,HeartRateRecord> record = emptyEntries.get(h);
                        if (record == null) {continue;}
                        HeartRateRecord emptyReading = record.get(key);
                        long emptyReadingTS = Long.parseLong(record.keySet().toArray()[0].toString());
                        if (emptyReading == null || key != emptyReadingTS) { continue; }

                        actualValues.add(emptyReading);
                    }
                }

                // If the values array contains values, calculate the upper bound and lower bound of this time entry
                if (actualValues.size() > 0) {
                    // A system property is set to ask for the legacy merge sort before sorting;
                    // the comparator then orders records by ascending getBpm.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    // Sort by value, so the highest and lowest value can be found
                    Collections.sort(actualValues, new Comparator<HeartRateRecord>() {
                        @Override
                        public int compare(final HeartRateRecord object1, final HeartRateRecord object2) {
                            return object1.getBpm() - object2.getBpm();
                        }
                    });

                    // After sorting, the first element is the lowest BPM and the last is the
                    // highest; with one record both bounds are the same value.
                    if (actualValues.size() == 1) {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = lowerbound;
                    } else {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = actualValues.get(actualValues.size() - 1).getBpm();
                    }
                }

                // Unpacks the long key into year, day of year, hour and minute by dividing by the
                // same factors used to build it; for example, Y*10000000 + 451307 gives day 45,
                // hour 13, minute 7.
                long calkey = key;

                int yyyy = (int)(calkey / 10000000L);
                calkey -= (long)(yyyy * 10000000L);
                int jjjj = (int)calkey / 10000; // Calendar.DAY_OF_YEAR
                calkey -= (jjjj * 10000L);
                int hh = (int)calkey / 100;
                int mm = (int)calkey % 100;

                key2.set(Calendar.YEAR, yyyy);
                key2.set(Calendar.DAY_OF_YEAR, jjjj);
                key2.set(Calendar.MINUTE, mm);
                key2.set(Calendar.HOUR_OF_DAY, hh);
                key2.set(Calendar.SECOND, 0);
                key2.set(Calendar.MILLISECOND, 0);

                long keyTimestamp = key2.getTimeInMillis();

                // The axis label is the slot's odd minute as a localized time, for example 1:07
                // PM.
                String label = DateUtils.formatDateTime(this, keyTimestamp, DateUtils.FORMAT_SHOW_TIME);
                labels.add(label);

                key2.add(Calendar.MINUTE, 2);
                // The marker text shows the slot as a span from its minute to two minutes later,
                // for example 1:07 PM - 1:09 PM.
                labelGuide.add(label + " - " + DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));

                // The bar's x value is the slot index; its four values all come from the slot's
                // low and high BPM.
                entries.add(new RangeBarEntry(i, lowerbound, upperbound, lowerbound, upperbound));
            }
        } else if (segmentId == R.id.button_segment_days) {
            // One bar per hour of the selected day
            HashMap<Integer,ArrayList<HeartRateRecord>> days = new HashMap<>();
            // Create an ArrayList with all available time slots, so the chart will be continuous
            ArrayList<HashMap<Integer,HeartRateRecord>> emptyEntries = new ArrayList<>();
            // Start at the beginning of the selected day
            Calendar startCal = Calendar.getInstance();
            // The day grid starts at midnight of the day that contains startTime.
            startCal.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(startCal);

            // Fill days hashmap with an empty entry per hour to keep graph continuous
            for (int i = 0; i <= 23; i++) {
                // Keys pack year, day of year and hour; day 45 at 13:xx of year Y gives Y*100000 +
                // 4500 + 13. The hour takes two digits and the day three, so sorting the keys
                // gives time order.
                int key = (startCal.get(Calendar.YEAR) * 100000) + (startCal.get(Calendar.DAY_OF_YEAR) * 100) + startCal.get(Calendar.HOUR_OF_DAY);
                HeartRateRecord empty = new HeartRateRecord(0, startCal.getTimeInMillis(), "", "heartrate");
                ArrayList<HeartRateRecord> h4ax = days.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    days.put(key, h4ax);
                }
                h4ax.add(empty);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, empty);
                emptyEntries.add(dev);

                startCal.add(Calendar.HOUR_OF_DAY, 1);
            }

            List<Integer> empties = new ArrayList<Integer>(days.keySet());
            Collections.sort(empties);

            // For each entry, store timestamp in an array, in order to compare with the real records
            final HashMap<Integer,ArrayList<HeartRateRecord>> actualRecords = new HashMap<>();
            ArrayList<HashMap<Integer,HeartRateRecord>> actualEntries = new ArrayList<>();

            Calendar startDay = Calendar.getInstance();
            startDay.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(startDay);
            long startTimestamp = startDay.getTimeInMillis();
            // Exactly 86,400,000 ms after midnight is used as the exclusive end of the day.
            long maxTimestamp = startTimestamp + 24 * 60 * 60 * 1000;
            int actualCount = 0;
            double actualTotal = 0;
            for (int i = 0; i < list.size(); i++) {
                HeartRateRecord record = list.get(i);

                if (startTimestamp > record.getTimestamp() || record.getTimestamp() >= maxTimestamp) { continue; }
                actualTotal += record.heartRate;
                periodList.add(record);

                actualCount++;
                startCal.setTimeInMillis(record.getTimestamp());

                int key = (startCal.get(Calendar.YEAR) * 100000) + (startCal.get(Calendar.DAY_OF_YEAR) * 100) + startCal.get(Calendar.HOUR_OF_DAY);
                ArrayList<HeartRateRecord> h4ax = actualRecords.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    actualRecords.put(key, h4ax);
                }
                h4ax.add(record);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, record);

                actualEntries.add(dev);
            }

            List<Integer> recordsets = new ArrayList<Integer>(actualRecords.keySet());
            Collections.sort(recordsets);

            average = actualTotal / actualCount;

            Calendar key2 = Calendar.getInstance();
            key2.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(key2);
            float lowerbound = 0;
            float upperbound = 0;
            // One bar per hour, with the same matching, fallback and min/max steps as the hour
            // branch.
            for (int i = 0; i < empties.size(); i++) {
                int key = empties.get(i);

                // Check if a bar exists for this timestamp
                // Create an empty list to place actual values (or not, if no actual data was found)
                ArrayList<HeartRateRecord> actualValues = new ArrayList<>();
                // Look for actual heartrate readings for this slot
                boolean hasActual = false;
                for (int j = 0; j < recordsets.size(); j++) {
                    int actualKey = recordsets.get(j);

                    // If an actual key was found, add to values
                    if (actualKey == key) {
                        // And inflate it to list
                        for (int h = 0; h < actualEntries.size(); h++) {
                            HashMap<Integer,HeartRateRecord> record = actualEntries.get(h);
                            if (record == null) {continue;}
                            HeartRateRecord actualReading = record.get(actualKey);
                            int actualReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                            if (actualReading == null || actualKey != actualReadingTS) { continue; }

                            actualValues.add(actualReading);
                        }
                        hasActual = true;
                    }
                }

                // If no actual reading was found for this hour, the empty placeholder is used
                if (!hasActual) {
                    for (int h = 0; h < emptyEntries.size(); h++) {
                        HashMap<Integer,HeartRateRecord> record = emptyEntries.get(h);
                        if (record == null) {continue;}
                        HeartRateRecord emptyReading = record.get(key);
                        int emptyReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                        if (emptyReading == null || key != emptyReadingTS) { continue; }

                        actualValues.add(emptyReading);
                    }
                }

                // If the values array contains values, calculate the upper bound and lower bound of this time entry
                if (actualValues.size() > 0) {
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    // Sort by value, so the highest and lowest value can be found
                    Collections.sort(actualValues, new Comparator<HeartRateRecord>() {
                        @Override
                        public int compare(final HeartRateRecord object1, final HeartRateRecord object2) {
                            return object1.getBpm() - object2.getBpm();
                        }
                    });

                    if (actualValues.size() == 1) {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = lowerbound;
                    } else {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = actualValues.get(actualValues.size() - 1).getBpm();
                    }

                }

                int calkey = key;

                // Unpacks year, day of year and hour from the int key; Y*100000 + 4513 gives day
                // 45 and hour 13.
                int yyyy = calkey / 100000;
                calkey -= yyyy * 100000;
                int jjjj = calkey / 100; // Calendar.DAY_OF_YEAR
                calkey -= jjjj * 100;
                int hh = calkey;

                key2.set(Calendar.YEAR, yyyy);
                key2.set(Calendar.DAY_OF_YEAR, jjjj);
                key2.set(Calendar.HOUR_OF_DAY, hh);

                // The axis shows only the start time of the hour, while the marker gets the
                // abbreviated date and time of the start and the end time one hour later.
                String label = DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
                labels.add(label);
                String timeString = DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                key2.add(Calendar.HOUR_OF_DAY, 1);
                String dateString = DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_TIME);
                labelGuide.add(timeString + " - " + dateString);

                // Entry index i matches the hour's position in the sorted keys, 0 to 23.
                entries.add(new RangeBarEntry(i, lowerbound, upperbound, lowerbound, upperbound));
            }
        } else if (segmentId == R.id.button_segment_weeks) {
            // One bar per day of the selected week
            HashMap<Integer,ArrayList<HeartRateRecord>> weekdays = new HashMap<>();
            // Create an ArrayList with all available time slots, so the chart will be continuous
            ArrayList<HashMap<Integer,HeartRateRecord>> emptyEntries = new ArrayList<>();
            // Start at the Monday of the selected week
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(startCal);
            // The week grid starts at the Monday of startTime's week, at midnight.
            startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            // Fill weekdays hashmap with an empty entry per day to keep graph continuous
            for (int i = 0; i < 7; i++) {
                // Keys pack year and day of year; day 45 of year Y gives Y*1000 + 45. Because the
                // year dominates the key, a week that crosses New Year still sorts in day order.
                int key = (startCal.get(Calendar.YEAR) * 1000 + startCal.get(Calendar.DAY_OF_YEAR));
                HeartRateRecord empty = new HeartRateRecord(0, startCal.getTimeInMillis(), "", "heartrate");
                ArrayList<HeartRateRecord> h4ax = weekdays.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    weekdays.put(key, h4ax);
                }
                h4ax.add(empty);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, empty);
                emptyEntries.add(dev);

                startCal.add(Calendar.DAY_OF_YEAR, 1);
            }
            List<Integer> empties = new ArrayList<Integer>(weekdays.keySet());
            Collections.sort(empties);

            // For each entry, store timestamp in an array, in order to compare with the real records
            final HashMap<Integer,ArrayList<HeartRateRecord>> actualRecords = new HashMap<>();
            ArrayList<HashMap<Integer,HeartRateRecord>> actualEntries = new ArrayList<>();

            Calendar startDay = Calendar.getInstance();
            startDay.setTimeInMillis(startTime);
            startDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            CalendarUtils.startOfDay(startDay);
            long startTimestamp = startDay.getTimeInMillis();
            // 7*24*60*60*1000 is 604,800,000 ms, which still fits in int arithmetic; it marks the
            // exclusive end of the week.
            long maxTimestamp = startTimestamp + 7 * 24 * 60 * 60 * 1000;
            int actualCount = 0;
            double actualTotal = 0;
            for (int i = 0; i < list.size(); i++) {
                HeartRateRecord record = list.get(i);

                if (startTimestamp > record.getTimestamp() || record.getTimestamp() >= maxTimestamp) { continue; }
                actualTotal += record.heartRate;
                periodList.add(record);

                actualCount++;
                startCal.setTimeInMillis(record.getTimestamp());

                int key = (startCal.get(Calendar.YEAR) * 1000 + startCal.get(Calendar.DAY_OF_YEAR));
                ArrayList<HeartRateRecord> h4ax = actualRecords.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    actualRecords.put(key, h4ax);
                }
                h4ax.add(record);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, record);

                actualEntries.add(dev);
            }
            List<Integer> recordsets = new ArrayList<Integer>(actualRecords.keySet());
            Collections.sort(recordsets);

            // Gives NaN when the week has no records; the periodList check further down keeps the
            // average line from being drawn then.
            average = actualTotal / actualCount;

            Calendar key2 = Calendar.getInstance();
            key2.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(key2);
            float lowerbound = 0;
            float upperbound = 0;
            // One bar per weekday, using the same matching and min/max steps as the other
            // branches.
            for (int i = 0; i < empties.size(); i++) {
                int key = empties.get(i);

                // Check if a bar exists for this timestamp
                // Create an empty list to place actual values (or not, if no actual data was found)
                ArrayList<HeartRateRecord> actualValues = new ArrayList<>();
                // Look for actual heartrate readings for this slot
                boolean hasActual = false;
                for (int j = 0; j < recordsets.size(); j++) {
                    int actualKey = recordsets.get(j);

                    // If an actual key was found, add to values
                    if (actualKey == key) {
                        // And inflate it to list
                        for (int h = 0; h < actualEntries.size(); h++) {
                            HashMap<Integer,HeartRateRecord> record = actualEntries.get(h);
                            if (record == null) {continue;}
                            HeartRateRecord actualReading = record.get(actualKey);
                            int actualReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                            if (actualReading == null || actualKey != actualReadingTS) { continue; }

                            actualValues.add(actualReading);
                        }
                        hasActual = true;
                    }
                }

                // If no actual reading was found for this day, the empty placeholder is used
                if (!hasActual) {
                    for (int h = 0; h < emptyEntries.size(); h++) {
                        HashMap<Integer,HeartRateRecord> record = emptyEntries.get(h);
                        if (record == null) {continue;}
                        HeartRateRecord emptyReading = record.get(key);
                        int emptyReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                        if (emptyReading == null || key != emptyReadingTS) { continue; }

                        actualValues.add(emptyReading);
                    }
                }

                // If the values array contains values, calculate the upper bound and lower bound of this time entry
                if (actualValues.size() > 0) {
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    // Sort by value, so the highest and lowest value can be found
                    Collections.sort(actualValues, new Comparator<HeartRateRecord>() {
                        @Override
                        public int compare(final HeartRateRecord object1, final HeartRateRecord object2) {
                            return object1.getBpm() - object2.getBpm();
                        }
                    });

                    if (actualValues.size() == 1) {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = lowerbound;
                    } else {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = actualValues.get(actualValues.size() - 1).getBpm();
                    }

                }

                // Year and day of year come back by integer division and remainder by 1000.
                int calkey = key;
                int yyyy = calkey / 1000;
                int jjjj = calkey % 1000;

                key2.set(Calendar.YEAR, yyyy);
                key2.set(Calendar.DAY_OF_YEAR, jjjj);

                // getShortWeekdays is indexed by Calendar's DAY_OF_WEEK constants, so the day's
                // DAY_OF_WEEK picks its short name directly.
                int DOW = key2.get(Calendar.DAY_OF_WEEK);
                String[] weekDays = new DateFormatSymbols().getShortWeekdays();
                String label = weekDays[DOW];
                labels.add(label);
                // The marker gets the abbreviated weekday with the month and day and no year.
                labelGuide.add(DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));

                entries.add(new RangeBarEntry(i, lowerbound, upperbound, lowerbound, upperbound));
            }
            // The week view, with 7 bars, passes 0.35 to setBarSpace instead of the 0.2 used by
            // every other segment.
            barWidth = 0.35f;
        } else if (segmentId == R.id.button_segment_months) {
            // One bar per day of the selected month
            HashMap<Integer,ArrayList<HeartRateRecord>> monthgroup = new HashMap<>();
            // Create an ArrayList with all available time slots, so the chart will be continuous
            ArrayList<HashMap<Integer,HeartRateRecord>> emptyEntries = new ArrayList<>();
            // Start at the first day of the selected month
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(startCal);
            // Finding the month's last day first sets the loop length, for example 29 for a leap
            // February, before moving back to day 1.
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            int lastDay = startCal.get(Calendar.DAY_OF_MONTH);
            startCal.set(Calendar.DAY_OF_MONTH, 1);

            // Fill monthgroup hashmap with an empty entry per day to keep graph continuous
            for (int i = 0; i < lastDay; i++) {
                // Keys pack year, day of year and the zero-based month; day 45 in the second month
                // of year Y gives Y*100000 + 4500 + 1. The month digits follow from the day of
                // year, so the order is set by year and day.
                int key = (startCal.get(Calendar.YEAR) * 100000 + startCal.get(Calendar.DAY_OF_YEAR) * 100 + (startCal.get(Calendar.MONTH)));
                HeartRateRecord empty = new HeartRateRecord(0, startCal.getTimeInMillis(), "", "heartrate");
                ArrayList<HeartRateRecord> h4ax = monthgroup.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    monthgroup.put(key, h4ax);
                }
                h4ax.add(empty);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, empty);
                emptyEntries.add(dev);

                startCal.add(Calendar.DAY_OF_YEAR, 1);
            }

            List<Integer> empties = new ArrayList<Integer>(monthgroup.keySet());
            Collections.sort(empties);

            // For each entry, store timestamp in an array, in order to compare with the real records
            final HashMap<Integer,ArrayList<HeartRateRecord>> actualRecords = new HashMap<>();
            ArrayList<HashMap<Integer,HeartRateRecord>> actualEntries = new ArrayList<>();

            Calendar startDay = Calendar.getInstance();
            startDay.setTimeInMillis(startTime);
            startDay.set(Calendar.DAY_OF_MONTH, 1);
            CalendarUtils.startOfDay(startDay);
            long startTimestamp = startDay.getTimeInMillis();
            // The exclusive end is the first of the next month, found by adding a month and then
            // undoing it, so the month length comes from Calendar.
            startDay.add(Calendar.MONTH, 1);
            long maxTimestamp = startDay.getTimeInMillis();
            startDay.add(Calendar.MONTH, -1);

            int actualCount = 0;
            double actualTotal = 0;
            for (int i = 0; i < list.size(); i++) {
                HeartRateRecord record = list.get(i);

                // Records outside the month are skipped; the rest add to the running total and to
                // periodList for the summary.
                if (startTimestamp > record.getTimestamp() || record.getTimestamp() >= maxTimestamp) { continue; }
                actualTotal += record.heartRate;
                periodList.add(record);

                actualCount++;
                startCal.setTimeInMillis(record.getTimestamp());

                int key = (startCal.get(Calendar.YEAR) * 100000 + startCal.get(Calendar.DAY_OF_YEAR) * 100 + (startCal.get(Calendar.MONTH)));
                ArrayList<HeartRateRecord> h4ax = actualRecords.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    actualRecords.put(key, h4ax);
                }
                h4ax.add(record);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, record);

                actualEntries.add(dev);
            }

            List<Integer> recordsets = new ArrayList<Integer>(actualRecords.keySet());
            Collections.sort(recordsets);

            average = actualTotal / actualCount;

            Calendar key2 = Calendar.getInstance();
            key2.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(key2);
            float lowerbound = 0;
            float upperbound = 0;
            for (int i = 0; i < empties.size(); i++) {
                int key = empties.get(i);

                // Check if a bar exists for this timestamp
                // Create an empty list to place actual values (or not, if no actual data was found)
                ArrayList<HeartRateRecord> actualValues = new ArrayList<>();
                // Look for actual heartrate readings for this slot
                boolean hasActual = false;
                for (int j = 0; j < recordsets.size(); j++) {
                    int actualKey = recordsets.get(j);

                    // If an actual key was found, add to values
                    if (actualKey == key) {
                        // And inflate it to list
                        for (int h = 0; h < actualEntries.size(); h++) {
                            HashMap<Integer,HeartRateRecord> record = actualEntries.get(h);
                            if (record == null) {continue;}
                            HeartRateRecord actualReading = record.get(actualKey);
                            int actualReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                            if (actualReading == null || actualKey != actualReadingTS) { continue; }

                            actualValues.add(actualReading);
                        }
                        hasActual = true;
                    }
                }

                // If no actual reading was found for this day, the empty placeholder is used
                if (!hasActual) {
                    for (int h = 0; h < emptyEntries.size(); h++) {
                        HashMap<Integer,HeartRateRecord> record = emptyEntries.get(h);
                        if (record == null) {continue;}
                        HeartRateRecord emptyReading = record.get(key);
                        int emptyReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                        if (emptyReading == null || key != emptyReadingTS) { continue; }

                        actualValues.add(emptyReading);
                    }
                }

                // If the values array contains values, calculate the upper bound and lower bound of this time entry
                if (actualValues.size() > 0) {
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    // Sort by value, so the highest and lowest value can be found
                    Collections.sort(actualValues, new Comparator<HeartRateRecord>() {
                        @Override
                        public int compare(final HeartRateRecord object1, final HeartRateRecord object2) {
                            return object1.getBpm() - object2.getBpm();
                        }
                    });

                    if (actualValues.size() == 1) {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = lowerbound;
                    } else {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = actualValues.get(actualValues.size() - 1).getBpm();
                    }

                }

                // Unpacks year, day of year and month with the same factors used to pack the key.
                int calkey = key;

                int yyyy = calkey / 100000;
                calkey -= yyyy * 100000;
                int jjjj = calkey / 100; // Calendar.DAY_OF_YEAR
                calkey -= jjjj * 100;
                int MM = calkey;

                key2.set(Calendar.YEAR, yyyy);
                key2.set(Calendar.DAY_OF_YEAR, jjjj);
                key2.set(Calendar.MONTH, MM);

                // The axis label is only the day of the month, 1 up to lastDay.
                String label = "" + key2.get(Calendar.DAY_OF_MONTH);
                labels.add(label);
                // The marker gets the full date with an abbreviated month and the year.
                String timeString = DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                labelGuide.add(timeString);

                entries.add(new RangeBarEntry(i, lowerbound, upperbound, lowerbound, upperbound));
            }
        } else if (segmentId == R.id.button_segment_years) {
            HashMap<Integer,ArrayList<HeartRateRecord>> monthgroup = new HashMap<>();
            ArrayList<HashMap<Integer,HeartRateRecord>> emptyEntries = new ArrayList<>();

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startTime);
            // The year grid starts on the first of January of startTime's year, at midnight.
            startCal.set(Calendar.MONTH, 0);
            startCal.set(Calendar.DAY_OF_MONTH, 1);
            CalendarUtils.startOfDay(startCal);

            // Twelve monthly placeholder slots.
            for (int i = 0; i < 12; i++) {
                // Keys pack year and zero-based month; the third month of year Y gives Y*100 + 2.
                int key = (startCal.get(Calendar.YEAR) * 100 + (startCal.get(Calendar.MONTH)));
                HeartRateRecord empty = new HeartRateRecord(0, startCal.getTimeInMillis(), "", "heartrate");
                ArrayList<HeartRateRecord> h4ax = monthgroup.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    monthgroup.put(key, h4ax);
                }
                h4ax.add(empty);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, empty);
                emptyEntries.add(dev);

                startCal.add(Calendar.MONTH, 1);
            }

            List<Integer> empties = new ArrayList<Integer>(monthgroup.keySet());
            Collections.sort(empties);



            // For each entry, store timestamp in an array, in order to compare with the real records
            final HashMap<Integer,ArrayList<HeartRateRecord>> actualRecords = new HashMap<>();
            ArrayList<HashMap<Integer,HeartRateRecord>> actualEntries = new ArrayList<>();

            Calendar startDay = Calendar.getInstance();
            startDay.setTimeInMillis(startTime);
            startDay.set(Calendar.MONTH, 0);
            startDay.set(Calendar.DAY_OF_MONTH, 1);
            CalendarUtils.startOfDay(startDay);
            long startTimestamp = startDay.getTimeInMillis();
            // The exclusive end is the first of January of the following year.
            startDay.add(Calendar.YEAR, 1);
            long maxTimestamp = startDay.getTimeInMillis();
            int actualCount = 0;
            double actualTotal = 0;

            for (int i = 0; i < list.size(); i++) {
                HeartRateRecord record = list.get(i);

                if (startTimestamp > record.getTimestamp() || record.getTimestamp() >= maxTimestamp) { continue; }
                actualTotal += record.heartRate;
                periodList.add(record);

                actualCount++;
                startCal.setTimeInMillis(record.getTimestamp());

                int key = (startCal.get(Calendar.YEAR) * 100 + (startCal.get(Calendar.MONTH)));
                ArrayList<HeartRateRecord> h4ax = actualRecords.get(key);
                if (h4ax == null) {
                    h4ax = new ArrayList<>();
                    actualRecords.put(key, h4ax);
                }
                h4ax.add(record);
                HashMap<Integer,HeartRateRecord> dev = new HashMap<>();
                dev.put(key, record);

                actualEntries.add(dev);
            }
            List<Integer> recordsets = new ArrayList<Integer>(actualRecords.keySet());
            Collections.sort(recordsets);

            average = actualTotal / actualCount;

            Calendar key2 = Calendar.getInstance();
            key2.setTimeInMillis(startTime);
            key2.set(Calendar.MONTH, 0);
            key2.set(Calendar.DAY_OF_MONTH, 1);
            CalendarUtils.startOfDay(key2);
            float lowerbound = 0;
            float upperbound = 0;

            for (int i = 0; i < empties.size(); i++) {
                int key = empties.get(i);

                // Check if a bar exists for this timestamp
                // Create an empty list to place actual values (or not, if no actual data was found)
                ArrayList<HeartRateRecord> actualValues = new ArrayList<>();
                // Look for actual heartrate readings for this slot
                boolean hasActual = false;
                for (int j = 0; j < recordsets.size(); j++) {
                    int actualKey = recordsets.get(j);

                    // If an actual key was found, add to values
                    if (actualKey == key) {
                        // And inflate it to list
                        for (int h = 0; h < actualEntries.size(); h++) {
                            HashMap<Integer,HeartRateRecord> record = actualEntries.get(h);
                            if (record == null) {continue;}
                            HeartRateRecord actualReading = record.get(actualKey);
                            int actualReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                            if (actualReading == null || actualKey != actualReadingTS) { continue; }

                            actualValues.add(actualReading);
                        }
                        hasActual = true;
                    }
                }

                // If no actual reading was found for this month, the empty placeholder is used
                if (!hasActual) {
                    for (int h = 0; h < emptyEntries.size(); h++) {
                        HashMap<Integer,HeartRateRecord> record = emptyEntries.get(h);
                        if (record == null) {continue;}
                        HeartRateRecord emptyReading = record.get(key);
                        int emptyReadingTS = Integer.parseInt(record.keySet().toArray()[0].toString());
                        if (emptyReading == null || key != emptyReadingTS) { continue; }

                        actualValues.add(emptyReading);
                    }
                }

                // If the values array contains values, calculate the upper bound and lower bound of this time entry
                if (actualValues.size() > 0) {
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    // Sort by value, so the highest and lowest value can be found
                    Collections.sort(actualValues, new Comparator<HeartRateRecord>() {
                        @Override
                        public int compare(final HeartRateRecord object1, final HeartRateRecord object2) {
                            return object1.getBpm() - object2.getBpm();
                        }
                    });

                    if (actualValues.size() == 1) {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = lowerbound;
                    } else {
                        lowerbound = actualValues.get(0).getBpm();
                        upperbound = actualValues.get(actualValues.size() - 1).getBpm();
                    }

                }

                int calkey = key;
                // Year and zero-based month come back by integer division and remainder by 100.
                int yyyy = calkey / 100;
                int MM = calkey % 100;

                key2.set(Calendar.YEAR, yyyy);
                key2.set(Calendar.MONTH, MM);

                // The axis label comes from HistoryHelper for the zero-based month index, and the
                // marker gets an abbreviated month with the year.
                labels.add(historyHelper.getMonthLabel(MM));
                String timeString = DateUtils.formatDateTime(this, key2.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH);
                labelGuide.add(timeString);

                entries.add(new RangeBarEntry(i, lowerbound, upperbound, lowerbound, upperbound));
            }
        }

        // Wraps all slot entries in one data set; the chart holds one data set per build.
        RangeBarDataSet dataSet = new RangeBarDataSet(entries, "Steps Chart");
        // Value labels are truncated to whole numbers, so 72.9 is shown as 72; drawing of values
        // is switched off below anyway.
        dataSet.setValueFormatter(new ValueLabelFormatter() {
            @Override
            public String format(float value, ChartEntry entry, int dataSetIndex, ViewportHandler viewPortHandler) {
                return "" + (int)value;
            }
        });

        // Ties the bars to the left axis, which is the enabled axis with the fixed 40 to 160 range
        // set in styleChart.
        dataSet.setAxisSide(VerticalAxis.Side.LEFT);
        dataSet.setShadowColor(Color.DKGRAY);
        dataSet.setShadowWidth(0.7f);
        // Increasing and decreasing bars get the same colour and fill style, so every bar looks
        // alike whichever of its values is larger.
        dataSet.setDecreasingColor(HexColor.parse("#4cbe99"));
        dataSet.setIncreasingColor(HexColor.parse("#4cbe99"));
        dataSet.setDecreasingStyle(Paint.Style.FILL);
        dataSet.setIncreasingStyle(Paint.Style.FILL);
        dataSet.setNeutralColor(Color.BLUE);
        dataSet.setBarSpace(barWidth);
        dataSet.setHighlightLineWidth(0.25f);
        dataSet.setShowCandleBar(false);
        ArrayList<IRangeBarDataSet> datasets = new ArrayList<>();
        datasets.add(dataSet);
        data = new RangeBarData(labels, datasets);
        data.setDrawValues(false);
        // Stored before the null check, so chartData exists even when there is no chart to draw
        // on.
        chartData = data;
        if (chart == null) {
            return;
        }

        // Clear previous data
        chart.clear();
        String value;
        String max;
        String min;
        // Sorts the records of the shown period by BPM so that the first and last give the range
        // summary; one record prints the same value as both minimum and maximum.
        if (periodList.size() > 1) {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(periodList, new Comparator<HeartRateRecord>() {
                @Override
                public int compare(final HeartRateRecord object1, final HeartRateRecord object2) {
                    return object1.getBpm() - object2.getBpm();
                }
            });

            // The text uses the heartRate field, while the sort uses getBpm.
            max = "" + periodList.get(periodList.size() - 1).heartRate + " BPM";
            min = "" + periodList.get(0).heartRate + " BPM";
            value = rangeLabel + "\n" + String.format(getString(R.string.range_heartrate), min, max);
            rangeText.setText(value);
        } else if (periodList.size() == 1) {
            max = "" + periodList.get(0).heartRate + " BPM";
            min = "" + periodList.get(0).heartRate + " BPM";
            value = rangeLabel + "\n" + String.format(getString(R.string.range_heartrate), min, max);
            rangeText.setText(value);
        } else {
            // With no records in the period, the heading is kept and the second line shows the
            // no-data text.
            rangeText.setText(rangeLabel + "\n" + getString(R.string.no_data));
        }

        // Old reference lines are removed each build, so at most one average line exists and a
        // period without data shows none.
        ChartAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllReferenceLines();

        // The size check also keeps out the NaN average of an empty period, since NaN != 0 is
        // true.
        if (average != 0 && periodList.size() > 0) {
            // The average is rounded for both position and label; 72.6 puts the line at 73 and
            // labels it 73.
            ReferenceLine averageLine = new ReferenceLine((float) Math.round(average), String.format(getString(R.string.average_chart), "" + (int)Math.round(average)));
            averageLine.setLineWidth(1f);
            averageLine.enableDashedLine(15f, 15f, 0f);
            averageLine.setLabelPosition(ReferenceLine.LabelPosition.RIGHT_TOP);
            averageLine.setTextSize(10f);
            averageLine.setTypeface(typeface);
            averageLine.setTextColor(HexColor.parse("#b2ffffff"));
            averageLine.setLineColor(HexColor.parse("#4cbe99"));

            leftAxis.addReferenceLine(averageLine);
            leftAxis.setDrawReferenceLinesBehindData(false);
        }

        styleChartData(data);

        HorizontalAxis xAxis = chart.getXAxis();
        // Bars sit on whole-number indices, so half a slot of margin on each side keeps the first
        // and last bars whole; 24 hourly bars give an axis from -0.5 to 23.5.
        xAxis.setAxisMin(-0.5f);
        xAxis.setAxisMax(dataSet.getXMax() + 0.5f);
        xAxis.setCenterLabels(true);

        // The marker gets labelGuide, whose entries line up with the bar indices, so a tapped bar
        // shows its slot's time span.
        HeartRateMarkerView mv = new HeartRateMarkerView(this, R.layout.custom_marker_view);
        mv.setValues(labelGuide);
        mv.setChartView(chart);
        chart.setMarkerView(mv);

        MixedChartData finalData = new MixedChartData(labels);
        finalData.setRangeBarData(data);
        final MixedChartData finalFinalData = finalData;
        // The data and invalidate are posted to the UI thread, so buildChart's result is applied
        // even when it runs off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getChartData(HistoryChartActivity.this) != null) {
                    pushChartData(HistoryChartActivity.this, finalFinalData);
                }
                chart.invalidate();
            }
        });
    }

    /**
     * One-time chart setup from onCreate: dragging is on, all zooming and scaling are off, the
     * legend is hidden, and both y axes get a fixed 40 to 160 BPM range with only the left one
     * shown.
     */
    public final void styleChart(CombinedChart chart)
    {
        chart.setExtraBottomOffset(5f);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getXAxis().setDrawGridLines(false);
        chart.setPinchZoom(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setHighlightFullBarEnabled(false);
        // Fixes the layer order for the combined chart; the range bars built by buildChart are the
        // only layer set in this activity.
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{
            CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE,
            CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        typeface = Typeface.DEFAULT;
        chart.setDescription("");
        chart.setNoDataText("");
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);

        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setEnabled(false);

        // Y-axis style
        VerticalAxis leftAxis = chart.getAxisLeft();

        leftAxis.removeAllReferenceLines();
        leftAxis.setTypeface(typeface);
        leftAxis.setTextSize(8f);
        leftAxis.setTextColor(Color.WHITE);
        // A fixed range means the y scale stays the same across periods; it is not fitted to the
        // data of each period.
        leftAxis.setAxisMin(40f);
        leftAxis.setAxisMax(160f);
        leftAxis.setLabelPosition(VerticalAxis.LabelPosition.OUTSIDE_CHART);
        leftAxis.setEnabled(true);

        VerticalAxis rightAxis = chart.getAxisRight();
        rightAxis.removeAllReferenceLines();
        rightAxis.setTypeface(typeface);
        rightAxis.setTextSize(8f);
        rightAxis.setTextColor(Color.WHITE);
        rightAxis.setAxisMin(40f);
        rightAxis.setAxisMax(160f);
        // The right axis gets the same style and range but is disabled, so only left-side labels
        // appear.
        rightAxis.setEnabled(false);

        // X-axis style
        HorizontalAxis xAxis = chart.getXAxis();

        xAxis.setTypeface(typeface);
        xAxis.setPosition(HorizontalAxis.Position.BOTTOM);
        xAxis.setTextSize(8f);
        xAxis.setTextColor(Color.WHITE);
    }

    /**
     * Applies the shared typeface and white 8-point value text to a built data object; buildChart
     * calls it on each new RangeBarData.
     */
    public final void styleChartData(ChartDataBase data)
    {
        data.setValueTypeface(typeface);
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.WHITE);
    }

    /**
     * Binds the views, selects the days segment, styles the chart and attaches the button and
     * fling handlers. The view fields must be assigned before the segment is checked, because that
     * check can run the full refresh path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = ActivityHistoryChartBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();

        setContentView(view);
        setTitle(R.string.history_graph);

        toolbar = binding.toolbar;
        chart = binding.chart;
        progressContainer = binding.progressContainer;
        rangeText = binding.rangeText;
        segmentGroup = binding.segmentGroup;
        // The listener is attached before check(), and segmentId is still 0, so when the group
        // reports the change onCheckedChanged computes startTime, writes the heading into the
        // already bound rangeText and calls loadHistory.
        segmentGroup.setOnCheckedChangeListener(this);
        segmentGroup.check(R.id.button_segment_days);
        segmentId = R.id.button_segment_days;

        setupToolbar();
        styleChart(chart);

        historyHelper.initialize();

        // The Material icon font is applied to both period buttons, which can then show icon
        // glyphs as their text.
        Typeface font = new GoogleMaterial().getTypeface(this);

        Button btn = binding.previousdayBtn;
        btn.setTypeface(font);
        btn.setOnClickListener(this);
        Button btn2 = binding.nextdayBtn;
        btn2.setTypeface(font);
        btn2.setOnClickListener(this);

        // Only fling is handled; the other gesture callbacks are left empty.
        chart.setOnChartGestureListener(new ChartGestureListener() {
            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchHandler.Gesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchHandler.Gesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                // A positive horizontal velocity (a swipe to the right) goes to the previous
                // period and a negative one to the next. Flings with a speed of 3000 or less in
                // either direction are ignored.
                if (velocityX > 0) {
                    if (Math.abs(velocityX) > 3000) {
                        flingPrevious(HistoryChartActivity.this);
                    }
                } else {
                    if (Math.abs(velocityX) > 3000) {
                        flingNext(HistoryChartActivity.this);
                    }
                }
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }
        });
    }

    /**
     * Inflates the graph menu and gives its export item a white 20 dp share icon drawn from the
     * Material icon font.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.graph_menu, menu);

        IconDrawable icon = new IconDrawable(this)
            .icon(GoogleMaterial.Icon.gmd_share)
            .color(Color.WHITE)
            .sizeDp(20);

        menu.findItem(R.id.export_menu).setIcon(icon);

        return true;
    }

    /**
     * Finishes the document flows that the helpers started: request code 102 writes an export to
     * the chosen URI, and 105 imports from it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled request or one without an intent has nothing to act on, so the method
        // returns early.
        if (resultCode != RESULT_OK || data == null) {return;}
        Uri uri = data.getData();

        // A URI is used only when its string has more than one character.
        if (uri != null && uri.toString().length() > 1) {

            if (requestCode == 102) {
                historyHelper.writeExport(uri);
            }
            if (requestCode == 105) {
                // The import callbacks are empty, so this activity does not react to the import
                // finishing or failing.
                HistoryImporter importer = HistoryImporter.getInstance(this);

                importer.importFrom(uri, this, new HistoryImporter.Callback(){
                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        }
    }

    /**
     * Plays the slide-out animation after the default back handling, for both the back button and
     * the toolbar's home button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * Drops the binding so the destroyed view tree is not kept by this field.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        binding = null;
    }

    /**
     * The home item goes back; the export item exports at once or asks first, depending on
     * HistoryHelper's shouldConfirmExport.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.export_menu) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.export_history);
            // With no confirmation needed, the export starts at once and the built dialog is never
            // shown.
            if (!historyHelper.shouldConfirmExport()) {
                exportHistory();
            } else {
                dialog.setMessage(R.string.are_you_sure);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exportHistory();
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the chart's current x and y scale into the viewport store each time the activity is
     * paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (chart != null)
        {
            ViewportHandler info = chart.getViewPortHandler();
            float scaleX = info.getScaleX();
            float scaleY = info.getScaleY();
            viewportStore.setScaleX(scaleX);
            viewportStore.setScaleY(scaleY);
        }
    }

    /**
     * Changing the segment resets to the current period with automatic clamping, then recomputes
     * the start, the heading and the data in that order. Re-checking the same segment skips all of
     * this.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (segmentId != checkedId) {
            userNavigated = false;
            segmentId = checkedId;
            periodOffset = 0;
            computeStartTime();
            updateRangeLabel();
            loadHistory();
        }
        // Also assigned after the branch, so segmentId matches the checked button in either case.
        segmentId = checkedId;
    }

    /**
     * Button navigation marks the view as chosen by the user, which turns off clamping to the
     * newest record for later builds.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.previousday_btn) {
            userNavigated = true;
            moveToPreviousPeriod();
        } else if (v.getId() == R.id.nextday_btn) {
            userNavigated = true;
            moveToNextPeriod();
        }
    }

    /**
     * Writes the heading for the current period into rangeLabel and rangeText; buildChart later
     * adds the data summary below it.
     */
    public final void updateRangeLabel() {
        if (segmentId == R.id.button_segment_hours) {
            Calendar oldStartCal = Calendar.getInstance();
            oldStartCal.setTimeInMillis(startTime);

            Calendar oldEndCal = (Calendar) oldStartCal.clone();
            oldEndCal.add(Calendar.HOUR_OF_DAY, 1);

            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(new Date());
            currentTime.set(Calendar.MINUTE, 0);
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);

            String startDateTime = "";
            String endDateTime = "";
            String dateRange = "";

            // When both ends of the hour fall on the same day and that day is at most one day
            // back, the day word is written once before the two times, giving for example "Today 1
            // PM - 2 PM". Otherwise each end gets its own prefix or date, as in "Yesterday 11 PM -
            // Today 12 AM".
            if (historyHelper.daysAgo(oldStartCal, currentTime) == historyHelper.daysAgo(oldEndCal, currentTime) && historyHelper.daysAgo(oldEndCal, currentTime) <= 1) {
                if (historyHelper.daysAgo(oldStartCal, currentTime) == 0) {
                    dateRange += getString(R.string.today);
                } else if (historyHelper.daysAgo(oldStartCal, currentTime) == 1) {
                    dateRange += getString(R.string.yesterday);
                }

                startDateTime += dateRange + " " + DateUtils.formatDateTime(this, oldStartCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
                endDateTime += DateUtils.formatDateTime(this, oldEndCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
            } else {
                if (historyHelper.daysAgo(oldStartCal, currentTime) == 0) {
                    startDateTime += getString(R.string.today) + " " + DateUtils.formatDateTime(this, oldStartCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
                } else if (historyHelper.daysAgo(oldStartCal, currentTime) == 1) {
                    startDateTime += getString(R.string.yesterday) + " " + DateUtils.formatDateTime(this, oldStartCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
                } else {
                    startDateTime += DateUtils.formatDateTime(this, oldStartCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                }

                if (historyHelper.daysAgo(oldEndCal, currentTime) == 0) {
                    endDateTime += getString(R.string.today) + " " + DateUtils.formatDateTime(this, oldEndCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
                } else if (historyHelper.daysAgo(oldEndCal, currentTime) == 1) {
                    endDateTime += getString(R.string.yesterday) + " " + DateUtils.formatDateTime(this, oldEndCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
                } else {
                    endDateTime += DateUtils.formatDateTime(this, oldEndCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                }
            }
            dateRange = startDateTime + " - " + endDateTime;
            rangeLabel = dateRange;
            rangeText.setText(dateRange);
        } else if (segmentId == R.id.button_segment_days) {
            Calendar oldStartCal = Calendar.getInstance();
            oldStartCal.setTimeInMillis(startTime);

            // The day heading is formatted by HistoryHelper from startTime.
            String dateRange = historyHelper.formatDay(startTime);
            rangeLabel = dateRange;
            rangeText.setText(dateRange);
            oldStartCal.add(Calendar.DAY_OF_YEAR, 1);
            long oldEndTime = oldStartCal.getTimeInMillis();
        } else if (segmentId == R.id.button_segment_weeks) {
            Calendar oldStartCal = Calendar.getInstance();
            oldStartCal.setTimeInMillis(startTime);
            CalendarUtils.startOfDay(oldStartCal);
            oldStartCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            long oldStartTime = oldStartCal.getTimeInMillis();
            Calendar oldEndCal = (Calendar) oldStartCal.clone();
            oldEndCal.add(Calendar.DAY_OF_MONTH, 6);
            long oldEndTime = oldEndCal.getTimeInMillis();

            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(new Date());
            CalendarUtils.startOfDay(currentTime);

            String startDateTime = "";
            String endDateTime = "";
            String dateRange = "";

            // Inside the current year the year is left out; if the week also stays in one month,
            // the end shows only its day number after the abbreviated start date. Otherwise both
            // ends show their own date, with the year added when the week is outside the current
            // year.
            if (CalendarUtils.isSameYear(oldStartCal, oldEndCal) && CalendarUtils.isSameYear(oldStartCal, currentTime)) {
                if (CalendarUtils.isSameMonth(oldStartCal, oldEndCal)) {
                    startDateTime += DateUtils.formatDateTime(this, oldStartTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                    endDateTime += oldEndCal.get(Calendar.DAY_OF_MONTH);
                } else {
                    startDateTime += DateUtils.formatDateTime(this, oldStartTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                    endDateTime += DateUtils.formatDateTime(this, oldEndTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                }
            } else {
                startDateTime += DateUtils.formatDateTime(this, oldStartTime, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                endDateTime += DateUtils.formatDateTime(this, oldEndTime, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }

            dateRange = startDateTime + " - " + endDateTime;
            rangeLabel = dateRange;
            rangeText.setText(dateRange);
        } else if (segmentId == R.id.button_segment_months) {
            Calendar oldStartCal = Calendar.getInstance();
            oldStartCal.setTimeInMillis(startTime);

            // The month heading is an abbreviated month with the year and no day.
            String dateRange = DateUtils.formatDateTime(this, oldStartCal.getTimeInMillis(), ((DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH)));
            rangeLabel = dateRange;
            rangeText.setText(dateRange);
            oldStartCal.add(Calendar.MONTH, 1);
            long oldEndTime = oldStartCal.getTimeInMillis();
        } else if (segmentId == R.id.button_segment_years) {
            Calendar oldStartCal = Calendar.getInstance();
            oldStartCal.setTimeInMillis(startTime);

            // The year heading is just the year number of startTime.
            String dateRange = "" + oldStartCal.get(Calendar.YEAR);
            rangeLabel = dateRange + "";
            rangeText.setText(dateRange + "");
            oldStartCal.add(Calendar.YEAR, 1);
            long oldEndTime = oldStartCal.getTimeInMillis();
        }
    }

    /**
     * Makes the container and each of its children visible on the UI thread, so it works when the
     * presenter calls it from another thread.
     */
    @Override
    public void showProgress()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This makes the container and its children visible. hideProgress hides its children instead, so
                // the container itself stays visible after hiding.
                FrameLayout container = getProgressContainer(HistoryChartActivity.this);
                container.setVisibility(View.VISIBLE);
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Passes the empty-state request to the base activity's showEmptyView.
     */
    @Override
    public void showEmpty()
    {
        showEmptyView();
    }

    /**
     * Hides each child on the UI thread and posts a redraw for it; the container looks up the
     * progress container again on every step of the loop.
     */
    @Override
    public void hideProgress()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < HistoryChartActivity.getProgressContainer(HistoryChartActivity.this).getChildCount(); i++) {
                    View child = HistoryChartActivity.getProgressContainer(HistoryChartActivity.this).getChildAt(i);
                    child.setVisibility(View.GONE);
                    child.postInvalidate();
                }
            }
        });
    }
}
