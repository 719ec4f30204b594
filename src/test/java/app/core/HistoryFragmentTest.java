/*
 * Drives the history tab through the started main activity under Robolectric, on a fixed 360x640
 * dp screen. Records are inserted straight into the repository before the start. Each test resets
 * the host, stores what it needs on the database executor and selects the third tab. It then calls
 * settle so main-looper posts and database jobs finish before any assertion. The list is read back
 * through rows, which renders day groups as bracketed titles and records as their bpm text. row
 * finds one record's view to click, and press answers whichever alert dialog was shown last.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.main.MainActivity;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import launch.PhoneHost;
import launch.TestStore;

/**
 * The history tab, from the start of the phone app: the list, the mini chart, opening and deleting
 * a record, the filters and the reminder prompt. The export button is ExportTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryFragmentTest {
    /** Noon today: two records on this day and one two days before. */
    static final long NOON = noon();
    /**
     * One hour in milliseconds: 3600 s times 1000.
     */
    static final long HOUR = 3600_000L;
    /**
     * How rows() renders the header of today's group.
     */
    static final String TODAY = "[Today]";

    /**
     * Today's date at 12:00 in the default time zone. Seconds and milliseconds keep the current
     * clock's values. With the hour at noon, NOON - HOUR and NOON + HOUR stay on the same day.
     */
    static long noon() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    MainActivity main;
    HistoryFragment history;

    @Before
    public void newInstall() {
        PhoneHost.reset();
    }

    /**
     * Inserts a record whose two times are equal, with an empty note and no readings. It waits on
     * the database executor and returns the id the insert gives.
     */
    static long store(int bpm, long time, String type) throws Exception {
        HeartRateRepository repository = new HeartRateRepository(PhoneHost.app());
        return AppDatabase.databaseExecutor.submit(() -> repository.insert(new HeartRateRecord(bpm, time, time, "", type, null))).get();
    }

    /**
     * Every stored record, since the empty key matches all types.
     */
    static List<HeartRateRecord> stored() throws Exception {
        HeartRateRepository repository = new HeartRateRepository(PhoneHost.app());
        return AppDatabase.databaseExecutor.submit(() -> repository.queryByKey("")).get();
    }

    /**
     * Settings over the same application storage the app uses, so the test can set flags before a
     * start and check them afterwards.
     */
    static SettingsStore settings() {
        return new SettingsStore(PhoneHost.app(), new KeyValueStore(PhoneHost.app()), new AppKeyStore(PhoneHost.app()));
    }

    /** Lets the tab's delayed posts, animations and database jobs run. */
    static void settle() throws Exception {
        // Four rounds of half a second. Each round lets the main-looper posts due in that time
        // run. It then waits for the database executor by queuing an empty job behind any pending
        // ones. A finished database job may post main-thread work, which the next round runs.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The 5-second bound makes a stuck database job fail with a TimeoutException instead
            // of hanging the test.
            AppDatabase.databaseExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        }
        // A last idle runs whatever the final database round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three records of three types: 72 (general) and 64 (rest) today, 95 (after exercise) two days ago. */
    void startWithRecords() throws Exception {
        // Stored oldest first, so the newest-first order the tests expect comes from the tab and
        // not from the insert order.
        store(95, NOON - 48 * HOUR, "st_after_ex");
        store(64, NOON - HOUR, "st_rest");
        store(72, NOON, "heartrate");
        startOnHistoryTab();
    }

    void startOnHistoryTab() throws Exception {
        main = PhoneHost.startMain().get();
        // Index 2 is the history tab. It is selected before settle so its load runs inside settle.
        main.binding.tabLayout.getTabAt(2).select();
        settle();
        history = main.historyFragment;
    }

    /** The BPM of the rows the list shows, groups as "[date]". */
    List<String> rows() {
        // Only the children the list has laid out are read, so this lists the visible rows. A
        // child without a bpm text view is taken as a day header.
        ExpandableListView list = history.listView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView bpm = list.getChildAt(i).findViewById(R.id.history_row_bpm);
            TextView group = list.getChildAt(i).findViewById(R.id.history_group_title);
            rows.add(bpm != null ? bpm.getText().toString() : "[" + group.getText() + "]");
        }
        return rows;
    }

    /**
     * A day's header as rows() renders it, formatted by the same helper the app uses to format
     * days.
     */
    String header(long day) {
        return "[" + new ExportHelper(main).formatDay(day) + "]";
    }

    View row(String bpm) {
        rows();
        ExpandableListView list = history.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.history_row_bpm);
            if (text != null && text.getText().toString().equals(bpm)) return list.getChildAt(i);
        }
        // The failure message lists the visible rows, to show what the list held instead.
        throw new AssertionError("no row " + bpm + " in " + rows());
    }

    /**
     * Clicks one button of the latest alert dialog. The argument is one of the
     * DialogInterface.BUTTON_ constants.
     */
    static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
    }

    @Test
    public void listsRecordsGroupedByDayNewestFirstWithTheFirstDayOpen() throws Exception {
        startWithRecords();
        // Two groups: today's with 72 and 64, and the one from two days back with 95.
        assertEquals(2, history.listView.getExpandableListAdapter().getGroupCount());
        // Only today's group is open. Its records follow its header, 72 at noon before 64 an hour
        // earlier, while the older group shows its header only.
        assertEquals(List.of(TODAY, "72", "64", header(NOON - 48 * HOUR)), rows());
        assertEquals(View.GONE, history.binding.noHistoryView.getVisibility());
        assertEquals(View.VISIBLE, history.listView.getVisibility());
    }

    @Test
    public void noRecordsShowsTheEmptyView() throws Exception {
        startOnHistoryTab();
        assertEquals(View.VISIBLE, history.binding.noHistoryView.getVisibility());
        assertEquals(View.GONE, history.listView.getVisibility());
        assertEquals(0, history.listView.getExpandableListAdapter().getGroupCount());
        // With no records the chart has no data at all, not an empty data set.
        assertNull(history.chart.getData());
    }

    @Test
    public void miniChartDrawsTheRatesInTimeOrderAndATapOpensTheHistoryChart() throws Exception {
        startWithRecords();
        LineData data = history.chart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);
        // The chart runs oldest to newest, the reverse of the list: 95 from two days ago, then 64,
        // then 72.
        assertEquals(3, set.getEntryCount());
        assertEquals(95f, set.getEntryForIndex(0).getY(), 0f);
        assertEquals(64f, set.getEntryForIndex(1).getY(), 0f);
        assertEquals(72f, set.getEntryForIndex(2).getY(), 0f);
        assertEquals("Last 3 results", set.getLabel());
        assertEquals(62f, history.chart.getAxisLeft().getAxisMinimum(), 0f);
        assertEquals(100f, history.chart.getAxisLeft().getAxisMaximum(), 0f);
        assertEquals(1, history.chart.getAxisLeft().getLimitLines().size());
        // 77 equals the mean of the three rates: (95 + 64 + 72) / 3 = 231 / 3 = 77.
        assertEquals(77f, history.chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0f);
        assertTrue(settings().isRateEnable());

        // A down and an up 50 ms apart at the same point make a tap. Robolectric records the
        // intent the tap starts instead of launching it.
        long t = SystemClock.uptimeMillis();
        history.chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        history.chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(HistoryChartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOpensTheRecordAndDeletingItThereReloadsTheList() throws Exception {
        startWithRecords();
        View row = row("64");
        // Clicks the row as the list would, with its index among the laid-out children and id 0.
        history.listView.performItemClick(row, history.listView.indexOfChild(row), 0);
        settle();
        ResultFragment result = (ResultFragment) main.getSupportFragmentManager().findFragmentByTag("RESULT_FRAGMENT");
        // The result screen gets the record as a serialized argument under the key TEST_DATA.
        HeartRateRecord shown = (HeartRateRecord) result.requireArguments().getSerializable("TEST_DATA");
        assertEquals(64, (int) shown.getHeartRate());
        assertEquals("st_rest", shown.getType());

        // The result screen's delete closes it with 6803, and the tab reloads.
        result.binding.toolbar.getMenu().performIdentifierAction(R.id.delete_menu, 0);
        // Confirms the delete question that the menu action opened.
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RESULT_FRAGMENT"));
        // The 64 row is gone and the other rows keep their order.
        assertEquals(List.of(TODAY, "72", header(NOON - 48 * HOUR)), rows());
    }

    @Test
    public void aLongPressAsksThenOkDeletesTheRecordAndCancelKeepsIt() throws Exception {
        startWithRecords();
        // The latest dialog before any long press. The header's long press must leave it
        // unchanged, which shows no new dialog was opened.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A day's header is not a record: its long press is left to the list.
        rows();
        // Child 0 is today's header.
        history.listView.getChildAt(0).performLongClick();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // performLongClick returns true only when a listener handled the press; on a record row it
        // asks about deleting.
        assertTrue(row("64").performLongClick());
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        // Cancel leaves all three records stored.
        assertEquals(3, stored().size());

        assertTrue(row("64").performLongClick());
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(2, stored().size());
        assertEquals(List.of(TODAY, "72", header(NOON - 48 * HOUR)), rows());
    }

    @Test
    public void theGeneralFilterShowsOnlyItsTypeTheCloseButtonClearsItAndALockedOneOpensThePremiumDialog() throws Exception {
        startWithRecords();
        // Picks the general filter from the options menu. Only records of type heartrate are
        // expected to remain.
        shadowOf(main).clickMenuItem(R.id.sort_general);
        settle();
        assertEquals(View.VISIBLE, history.binding.filterLayout.getVisibility());
        // Only the 72 record has that type, and its day header is kept.
        assertEquals(List.of(TODAY, "72"), rows());

        history.binding.filterCloseButton.performClick();
        settle();
        assertEquals(View.GONE, history.binding.filterLayout.getVisibility());
        // Four rows again: today's header, 72, 64 and the older day's header.
        assertEquals(4, rows().size());

        // Without premium the rest filter opens the premium fragment instead. The list stays
        // unfiltered.
        shadowOf(main).clickMenuItem(R.id.sort_rest);
        settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT"));
        assertEquals(View.GONE, history.binding.filterLayout.getVisibility());
        assertEquals(4, rows().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFilterMenuShowsItsEntriesDarkOnItsLightPopup() throws Exception {
        startOnHistoryTab();
        // Opens the filter menu's popup. Under native graphics mode it is then drawn into a
        // bitmap, so the pixels have their real colours.
        main.findViewById(R.id.sort_menu).performClick();
        settle();
        ViewGroup popup = (ViewGroup) shadowOf(PhoneHost.app()).getLatestPopupWindow().getContentView().getRootView();
        Bitmap picture = Bitmap.createBitmap(popup.getWidth(), popup.getHeight(), Bitmap.Config.ARGB_8888);
        popup.draw(new Canvas(picture));
        TextView entry = popup.findViewById(androidx.appcompat.R.id.title);
        Rect at = new Rect();
        entry.getDrawingRect(at);
        // Moves the entry's rectangle into the popup's coordinates, which are also the bitmap's.
        popup.offsetDescendantRectToMyCoords(entry, at);
        // The popup's colour beside the entry's short text.
        int background = picture.getPixel(at.right - 2, at.centerY());
        // Luminance runs from 0 to 1, so a gap above 0.5 means the text and its background differ
        // clearly in brightness.
        assertTrue(Math.abs(Color.luminance(entry.getCurrentTextColor()) - Color.luminance(background)) > 0.5f);
    }

    @Test
    public void withPremiumAPaidFilterShowsOnlyItsType() throws Exception {
        // Marks the premium product owned in the test store. The finally block clears it so later
        // tests start without it.
        TestStore.own("premium", true);
        try {
            startWithRecords();
            shadowOf(main).clickMenuItem(R.id.sort_rest);
            settle();
            assertNull(main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT"));
            // With premium the rest filter applies directly, leaving only the 64 record.
            assertEquals(List.of(TODAY, "64"), rows());
        } finally {
            TestStore.clear();
        }
    }

    @Test
    public void inSimpleModeTheTabAsksForAReminderOnceAndOkSchedulesThePickedTime() throws Exception {
        // Simple mode is set before the start, so the tab asks about a reminder when it is first
        // shown.
        settings().setSimpleMode(true);
        startOnHistoryTab();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(PhoneHost.app().getString(R.string.set_reminder_title), shadowOf(prompt).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        settle();

        // Android 13+: the notification permission is asked first.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(PhoneHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivers the grant to the activity; 0 is the value of PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        settle();

        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 07:30 before OK. Only the hour and minute of the scheduled alarm are checked below,
        // not its date.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(settings().isReminder());
        AlarmManager alarms = PhoneHost.app().getSystemService(AlarmManager.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void cancellingTheReminderPromptIsRememberedSoItIsNotAskedAgain() throws Exception {
        settings().setSimpleMode(true);
        startOnHistoryTab();
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        // Cancel sets the asked flag, which keeps the prompt from coming back.
        assertTrue(settings().isAskSetReminder());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Leaving for tab 1 and coming back shows the tab again. The latest dialog must still be
        // the old prompt.
        main.binding.tabLayout.getTabAt(1).select();
        main.binding.tabLayout.getTabAt(2).select();
        settle();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(settings().isReminder());
    }

    @Test
    public void aMeasuredResultOpensItsResultScreenClearsTheFilterAndReloads() throws Exception {
        startWithRecords();
        shadowOf(main).clickMenuItem(R.id.sort_general);
        settle();
        // Stored an hour after noon, so it is the newest of today's records.
        long id = store(58, NOON + HOUR, "heartrate");
        // Built without the second time. It is given the stored id so the result screen refers to
        // that row.
        HeartRateRecord measured = new HeartRateRecord(58, NOON + HOUR, "", "heartrate");
        measured.setId(id);
        // What the measure tab posts once it has stored a measurement.
        EventBus.getDefault().post(new AppEvent("show_measure_result", measured));
        settle();
        ResultFragment result = (ResultFragment) main.getSupportFragmentManager().findFragmentByTag("RESULT_FRAGMENT");
        assertEquals(id, ((HeartRateRecord) result.requireArguments().getSerializable("TEST_DATA")).getId());
        // The general filter chosen above is expected to be cleared by the result.
        assertEquals(View.GONE, history.binding.filterLayout.getVisibility());
        // Only the first four rows are checked: today's header and its three records, newest
        // first, with 58 on top.
        assertEquals(List.of(TODAY, "58", "72", "64"), rows().subList(0, 4));
    }
}
