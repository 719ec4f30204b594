/*
 * Tests the history chart screen. Records from RECORDS are stored at times made by at(), then the
 * chart is opened from the main screen's drawer. slotOf maps a time to its period, slot and slot
 * count for each segment. assertPeriod uses it to rebuild the expected per-slot low and high, the
 * range text and the average line from the same records, then compares them with what the chart
 * shows. settle follows every click and swipe, so database loads and their results on the main
 * thread are done before checks. Tests cover the segment and arrow buttons, fling paging and the
 * tap marker, loading older months, and the export dialog.
 */
package com.garteno.heartrate.ui.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import app.core.DateRangeFragment;
import app.core.HeartRateRecord;
import app.core.HeartRateRepository;
import launch.PhoneHost;
import launch.TestStore;

@RunWith(RobolectricTestRunner.class)
public class HistoryChartActivityTest {
    /**
     * Index order matches the segment numbers 0 to 4 that slotOf takes.
     */
    static final int[] SEGMENTS = {R.id.button_segment_hours, R.id.button_segment_days,
            R.id.button_segment_weeks, R.id.button_segment_months, R.id.button_segment_years};
    // Records over several days: days ago, hour, minute, BPM. The newest is yesterday 14:04.
    static final int[][] RECORDS = {{5, 9, 0, 65}, {2, 8, 0, 60}, {2, 8, 40, 100},
            {1, 10, 4, 70}, {1, 10, 5, 90}, {1, 14, 4, 80}};
    /**
     * times[i] is the stored time of RECORDS[i], filled by storeRecords.
     */
    final long[] times = new long[RECORDS.length];

    @Before
    public void newInstall() {
        // The records are stored before the app starts, in this install's database.
        PhoneHost.reset();
    }

    @After
    public void unpaid() {
        TestStore.clear();
    }

    /**
     * Local time daysAgo days back at hour:minute:00; milliseconds are kept from now, e.g. at(1,
     * 10, 4) is yesterday 10:04:00 plus the current millisecond part.
     */
    static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    public static void store(long time, int bpm) throws Exception {
        HeartRateRepository repository = new HeartRateRepository(PhoneHost.app());
        // The time goes into two fields of the record with type "heartrate"; get() waits for the
        // insert.
        AppDatabase.databaseExecutor.submit(() -> repository.insert(new HeartRateRecord(bpm, time, time, "", "heartrate", null))).get();
    }

    void storeRecords() throws Exception {
        for (int i = 0; i < RECORDS.length; i++) {
            times[i] = at(RECORDS[i][0], RECORDS[i][1], RECORDS[i][2]);
            store(times[i], RECORDS[i][3]);
        }
    }

    /** The app starts, the user opens the chart from the drawer, and it loads. */
    static HistoryChartActivity openChart() throws Exception {
        MainActivity main = PhoneHost.startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history_chart, 0);
        HistoryChartActivity chart = Robolectric.buildActivity(HistoryChartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return chart;
    }

    static void settle() throws Exception {
        PhoneHost.idle();
        // Idling lets the screen queue its database work, the wait on an empty job runs that
        // executor up to this point, and the second idle handles results posted back to the main
        // thread.
        AppDatabase.databaseExecutor.submit(() -> { }).get();
        PhoneHost.idle();
    }

    static void click(HistoryChartActivity chart, int id) throws Exception {
        chart.findViewById(id).performClick();
        settle();
    }

    /** Period, slot and slot count of a time in a segment (0 hours ... 4 years). */
    static long[] slotOf(int segment, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // A key unique per day: year 2024, day 45 gives 2024045.
        long day = c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; adding 5 mod 7 gives Monday 0 up to Sunday 6,
        // e.g. Monday (2) gives 0 and Sunday (1) gives 6.
        int fromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        switch (segment) {
            // Hours: the period is one hour (day key * 100 + hour) split into 30 two-minute slots,
            // so 14:04 falls in slot 2.
            case 0: return new long[]{day * 100 + c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) / 2, 30};
            case 1: return new long[]{day, c.get(Calendar.HOUR_OF_DAY), 24};
            case 2:
                // Steps back to Monday so the period key names the week's Monday.
                c.add(Calendar.DATE, -fromMonday);
                return new long[]{c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR), fromMonday, 7};
            // Months: key year * 12 + month, slot day of month minus 1, and the count is that
            // month's length, 28 to 31.
            case 3: return new long[]{c.get(Calendar.YEAR) * 12L + c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1, c.getActualMaximum(Calendar.DAY_OF_MONTH)};
            // Years: 12 slots, one per month.
            default: return new long[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH), 12};
        }
    }

    /** [low, high] of each slot's candle, in slot order. */
    static String candles(HistoryChartActivity chart) {
        CandleDataSet set = (CandleDataSet) chart.chart.getData().getDataSetByIndex(0);
        float[][] slots = new float[set.getEntryCount()][];
        for (int i = 0; i < slots.length; i++) {
            CandleEntry e = set.getEntryForIndex(i);
            // Each entry is placed by its x, not its index; min and max put low before high
            // whichever way the entry holds them.
            slots[(int) e.getX()] = new float[]{Math.min(e.getLow(), e.getHigh()), Math.max(e.getLow(), e.getHigh())};
        }
        return Arrays.deepToString(slots);
    }

    /** The chart shows the period holding the given time: per slot the lowest and highest BPM, the summary and the average. */
    void assertPeriod(HistoryChartActivity chart, int segment, long inPeriod) {
        long[] period = slotOf(segment, inPeriod);
        // One [low, high] pair per slot of the period; pairs left at zero stand for empty slots.
        float[][] slots = new float[(int) period[2]][2];
        // Start values any real BPM replaces.
        int min = 999, max = 0, sum = 0, count = 0;
        for (int i = 0; i < times.length; i++) {
            long[] slot = slotOf(segment, times[i]);
            // Records outside the period of inPeriod are skipped.
            if (slot[0] != period[0]) continue;
            int bpm = RECORDS[i][3];
            float[] s = slots[(int) slot[1]];
            // A low of 0 marks an empty slot, so the first BPM goes in as is.
            s[0] = s[0] == 0 ? bpm : Math.min(s[0], bpm);
            s[1] = Math.max(s[1], bpm);
            min = Math.min(min, bpm);
            max = Math.max(max, bpm);
            sum += bpm;
            count++;
        }
        assertEquals(Arrays.deepToString(slots), candles(chart));
        // The summary's last line is the range text with the period's lowest and highest BPM.
        assertTrue(chart.summaryText.getText().toString().endsWith("\n" + chart.getString(R.string.range_heartrate, min + " BPM", max + " BPM")));
        // The first limit line is the rounded average; for yesterday in days, (70 + 90 + 80) / 3 =
        // 80.
        assertEquals(Math.round(sum / (double) count), chart.chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
    }

    @Test
    public void eachSegmentShowsTheLowAndHighOfEachSlotAndTheButtonsMoveOnePeriod() throws Exception {
        storeRecords();
        HistoryChartActivity chart = openChart();
        // Each segment opens on the period of the newest record.
        for (int segment = 0; segment < SEGMENTS.length; segment++) {
            click(chart, SEGMENTS[segment]);
            // Each segment opens on the period of the newest record, times[5].
            assertPeriod(chart, segment, times[5]);
        }
        click(chart, R.id.button_segment_days);
        // Back one day from yesterday is two days ago, times[1]: slot 8 holds 60 and 100.
        click(chart, R.id.previousday_btn);
        assertPeriod(chart, 1, times[1]);
        click(chart, R.id.nextday_btn);
        assertPeriod(chart, 1, times[5]);
        // Today has no record; there is no period after it.
        click(chart, R.id.nextday_btn);
        String today = chart.summaryText.getText().toString();
        assertEquals(chart.getString(R.string.today) + "\n" + chart.getString(R.string.no_data), today);
        assertTrue(chart.chart.getAxisLeft().getLimitLines().isEmpty());
        // Another next press leaves the text unchanged: there is no period after today.
        click(chart, R.id.nextday_btn);
        assertEquals(today, chart.summaryText.getText().toString());
    }

    /**
     * Sends a down, three moves and an up at the view's middle height, evenly spaced in x and
     * time; 20 to 300 in 40 ms gives 70 px every 10 ms.
     */
    static void swipe(CombinedChart view, float fromX, float toX, long millis) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * i / 4, y, 0));
        }
    }

    @Test
    public void fastFlingsMoveOnePeriodAndATapMarksItsSlot() throws Exception {
        storeRecords();
        HistoryChartActivity chart = openChart();
        CombinedChart view = chart.chart;
        swipe(view, 20, 120, 200); // 500 px/s: too slow
        settle();
        assertPeriod(chart, 1, times[5]);
        // 280 px in 40 ms, 7000 px/s: a rightward fling goes one day back, to times[1].
        swipe(view, 20, 300, 40);
        settle();
        assertPeriod(chart, 1, times[1]);
        // The leftward fling returns to yesterday.
        swipe(view, 300, 20, 40);
        settle();
        assertPeriod(chart, 1, times[5]);

        // A tap on the 10 o'clock slot of the drawn chart marks it with its time span.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing once sets the content rect the tap position is worked out from.
        view.draw(screen);
        RectF content = view.getViewPortHandler().getContentRect();
        // The middle of slot 10 of 24 across the content width.
        float x = content.left + 10.5f / 24 * content.width();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, content.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, content.centerY(), 0));
        settle();
        assertEquals(10f, view.getHighlighted()[0].getX(), 0);
        view.draw(screen);
        // The chart's marker field is private, so it is read by reflection.
        Field marker = Chart.class.getDeclaredField("marker");
        marker.setAccessible(true);
        // Truncated to the whole minute, dropping the milliseconds at() keeps; eleven is one hour
        // later.
        long ten = at(1, 10, 0) / 60000 * 60000, eleven = ten + 3600000;
        // The expected marker text: start date and time, a dash, then the end time.
        String span = DateUtils.formatDateTime(chart, ten, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_MONTH)
                + " - " + DateUtils.formatDateTime(chart, eleven, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
        assertEquals(span, ((TextView) ((View) marker.get(view)).findViewById(R.id.marker_text)).getText().toString());
    }

    @Test
    public void earlierMonthsLoadTheRecordsBeforeTheFirstThirtyDays() throws Exception {
        // One record yesterday, one at 10:00 on the first day of the month two months back.
        store(at(1, 10, 0), 80);
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -2);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 10);
        store(first.getTimeInMillis(), 50);
        HistoryChartActivity chart = openChart();
        click(chart, R.id.button_segment_months);
        while (chart.periodOffset < 2) click(chart, R.id.previousday_btn);
        // Slot 0, the 1st, holds 50 and slot 1 is empty.
        assertTrue(candles(chart).startsWith("[[50.0, 50.0], [0.0, 0.0]"));
        assertTrue(chart.summaryText.getText().toString().endsWith(chart.getString(R.string.range_heartrate, "50 BPM", "50 BPM")));
    }

    @Test
    public void theExportMenuOpensTheExportDialog() throws Exception {
        // "history" is marked owned in TestStore before the chart opens.
        TestStore.own("history", true);
        HistoryChartActivity chart = openChart();
        shadowOf(chart).clickMenuItem(R.id.export_menu);
        settle();
        assertTrue(chart.getSupportFragmentManager().findFragmentByTag("EXPORT_FRAGMENT") instanceof DateRangeFragment);
        // The window's flags include FLAG_KEEP_SCREEN_ON once the export dialog is shown.
        assertTrue((chart.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
