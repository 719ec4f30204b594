/*
 * Drives history export and import through the running app under Robolectric. Each test marks
 * products owned in the test store and starts the main screen, inserts records on the database
 * executor, then clicks through the export dialog, result dialogs and document pickers. It then
 * checks the files in the app's external Documents folder, or the stored records. Results reach
 * the screen only after background executors drain and the main looper runs, so settle or
 * PhoneHost.idle follows each step that starts work.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.main.MainActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;
import com.opencsv.CSVReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launch.PhoneHost;
import launch.TestStore;

/** Export and import of the history, from the app's start, with purchases set by the test's store. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Product ids handed to TestStore.own; HISTORY or PREMIUM unlocks export, and a test that owns
     * neither gets the premium dialog instead.
     */
    static final String HISTORY = "history";
    static final String PREMIUM = "premium";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
     */
    static final long DAY = 86400000L;
    /**
     * Read once when the class loads, so every record time in a test is an offset from the same
     * instant.
     */
    static final long NOW = System.currentTimeMillis();
    MainActivity main;
    HeartRateRepository repository;

    /**
     * Clearing after each test keeps purchases from one test out of the next start.
     */
    @After
    public void emptyStore() {
        TestStore.clear();
    }

    /** A new install started from the launcher, while the store holds the given purchases. */
    void start(String... products) throws Exception {
        // Purchases are set before the app starts, so the main screen sees them from launch.
        for (String product : products) {
            TestStore.own(product, true);
        }
        main = PhoneHost.startMain().get();
        // Built on the started activity, so the test writes to the same database the app reads.
        repository = new HeartRateRepository(main);
    }

    /**
     * Runs on the database executor and blocks on get, so the record is stored before the test
     * clicks anything. It returns the id, which the CSV shows in its No. column. Every record gets
     * the same three readings.
     */
    long insert(int bpm, long time, String note, String type) throws Exception {
        return AppDatabase.databaseExecutor.submit(() -> repository.insert(
                new HeartRateRecord(bpm, time, time, note, type, Arrays.asList(0.2, -0.1, 0.4)))).get();
    }

    List<HeartRateRecord> stored() throws Exception {
        // The time bounds 0 to Long.MAX_VALUE cover every stored record.
        return AppDatabase.databaseExecutor.submit(() -> repository.queryRecords(0, Long.MAX_VALUE, null, 0)).get();
    }

    /** The app's background work (database, tasks, copies) ends and the main thread takes its results. */
    static void settle() throws Exception {
        // Each round drains the database executor, the serial AsyncTask executor and
        // BackgroundExecutor, then runs the main looper. Repeating picks up work that one of these
        // queues onto another during a round.
        for (int i = 0; i < 3; i++) {
            AppDatabase.databaseExecutor.submit(() -> null).get();
            // One count per executor. The 60 second await fails the test instead of hanging when
            // an executor never reaches its task.
            CountDownLatch done = new CountDownLatch(2);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            BackgroundExecutor.execute(done::countDown, Thread.currentThread());
            assertTrue(done.await(60, TimeUnit.SECONDS));
            PhoneHost.idle();
        }
    }

    /**
     * The export writes HRPData.csv and HRPData.pdf here, and tests read them back from this
     * folder.
     */
    static File documents(String name) {
        return new File(PhoneHost.app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
    }

    static Uri shared(String name) {
        // The authority must match the app's FileProvider. The same uri serves as a picked
        // document and as the expected share stream.
        return FileProvider.getUriForFile(PhoneHost.app(), "com.garteno.heartrate.fileprovider", documents(name));
    }

    static String message(Dialog dialog) {
        // The dialog must be an AlertDialog, or the cast throws.
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        PhoneHost.idle();
    }

    static DateRangeFragment exportDialog(AppCompatActivity activity) {
        // Null when the dialog was never shown, as in the unpaid test.
        return (DateRangeFragment) activity.getSupportFragmentManager().findFragmentByTag("EXPORT_FRAGMENT");
    }

    DateRangeFragment exportFromHistoryTab() {
        // Page 2 must be selected before btn_export can be found and clicked.
        main.viewPager.setCurrentItem(2);
        PhoneHost.idle();
        main.findViewById(R.id.btn_export).performClick();
        PhoneHost.idle();
        return exportDialog(main);
    }

    /** The user's next screen, started from the activity, as Android would start it. */
    static <A extends Activity> A next(Activity from, Class<A> type) {
        // Taking the next started intent consumes it. Rebuilding the activity from that intent
        // gives the new screen the extras the app put in it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        PhoneHost.idle();
        return activity;
    }

    HistoryChartActivity chart() {
        // The chart screen opens from the main screen's graph_menu item.
        shadowOf(main).clickMenuItem(R.id.graph_menu);
        return next(main, HistoryChartActivity.class);
    }

    SettingsFragment settings() {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_settings, 0);
        SettingActivity activity = next(main, SettingActivity.class);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** The last document picker started (other screens ask for permissions on their own). */
    static ShadowActivity.IntentForResult picker(Activity activity) {
        ShadowActivity.IntentForResult request;
        // Skips started requests whose action lacks DOCUMENT. String.valueOf turns a null action
        // into "null". The loop ends with null once nothing is left.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !String.valueOf(request.intent.getAction()).contains("DOCUMENT"));
        return request;
    }

    /** The document picker: the request must be the given one, and the user picks the uri. */
    static void pick(Activity activity, String action, int requestCode, Uri picked) throws Exception {
        ShadowActivity.IntentForResult request = picker(activity);
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // RESULT_OK with the uri as data stands for the user choosing that file. settle then lets
        // the app's copy run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
    }

    static void pickDate(View button, long time) {
        button.performClick();
        // Calendar and updateDate both count months from 0, so the fields pass straight through in
        // the default time zone.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    static List<String[]> csv() throws Exception {
        // opencsv reads quoted fields, so a note holding commas or quotes comes back whole.
        try (CSVReader reader = new CSVReader(new FileReader(documents("HRPData.csv")))) {
            return reader.readAll();
        }
    }

    static int csvRows(DateRangeFragment dialog, View range) throws Exception {
        range.performClick();
        dialog.binding.generateButton.performClick();
        settle();
        // Minus the header row: a file holding the header and one record gives 1.
        return csv().size() - 1;
    }

    @Test
    public void exportDialogOpensFromTheHistoryTabAndTheSettingsAndItsRangesChooseTheRecords() throws Exception {
        // Records sit 3, 20, 200 and 800 days back. Last week counts 1, last month 2, last year 3.
        // Only the custom range reaches the 800 day record.
        start(PREMIUM);
        insert(70, NOW - 3 * DAY, "", "heartrate");
        insert(71, NOW - 20 * DAY, "", "heartrate");
        insert(72, NOW - 200 * DAY, "", "heartrate");
        insert(73, NOW - 800 * DAY, "", "heartrate");
        DateRangeFragment dialog = exportFromHistoryTab();
        // PDF is the first format. The CSV button switches the format and the label.
        assertEquals("Generate PDF", dialog.binding.generateButton.getText().toString());
        dialog.binding.csvButton.performClick();
        assertEquals("Generate CSV", dialog.binding.generateButton.getText().toString());
        assertEquals(1, csvRows(dialog, dialog.binding.lastWeekButton));
        assertEquals(2, csvRows(dialog, dialog.binding.lastMonthButton));
        assertEquals(3, csvRows(dialog, dialog.binding.lastYearButton));
        dialog.binding.customButton.performClick();
        assertEquals(View.VISIBLE, dialog.binding.startDateButton.getVisibility());
        // A custom range from 900 to 100 days back holds the 200 and 800 day records. They come
        // out as 72 then 73, the order they were inserted, with the older one last.
        pickDate(dialog.binding.startDateButton, NOW - 900 * DAY);
        pickDate(dialog.binding.endDateButton, NOW - 100 * DAY);
        dialog.binding.generateButton.performClick();
        settle();
        assertEquals("72", csv().get(1)[2]);
        assertEquals("73", csv().get(2)[2]);
        // Going back to last week after a custom range counts 1 row again, so the picked dates are
        // not used.
        assertEquals(1, csvRows(dialog, dialog.binding.lastWeekButton));

        SettingsFragment settings = settings();
        // The same dialog opens from the settings screen's export_history preference.
        settings.findPreference("export_history").performClick();
        PhoneHost.idle();
        assertNotNull(exportDialog((AppCompatActivity) settings.requireActivity()));
    }

    @Test
    public void csvHoldsTheRecordsOfTheRangeWithTheirValues() throws Exception {
        start(HISTORY);
        // A note with a comma and quotes checks CSV quoting. The 20 day record lies outside the
        // first range, which holds only the other two.
        long first = insert(72, NOW - 3 * DAY, "morning, \"calm\"", "st_rest");
        long second = insert(95, NOW - DAY, "", "st_after_ex");
        insert(61, NOW - 20 * DAY, "too old", "heartrate");
        DateRangeFragment dialog = exportFromHistoryTab();
        dialog.binding.csvButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();
        // Month, day, two-digit year and 12-hour time in the default locale, matching the Date
        // column. Seconds are not shown.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy hh:mm a");
        List<String[]> rows = csv();
        assertArrayEquals(new String[]{"No.", "Date", "Result", "Status", "Note"}, rows.get(0));
        // Types map to words: st_rest gives Resting and st_after_ex gives After exercise. An empty
        // note stays an empty field.
        assertArrayEquals(new String[]{"" + first, format.format(new Date(NOW - 3 * DAY)), "72", "Resting", "morning, \"calm\""}, rows.get(1));
        assertArrayEquals(new String[]{"" + second, format.format(new Date(NOW - DAY)), "95", "After exercise", ""}, rows.get(2));
        assertEquals(3, rows.size());
        assertEquals("History saved to HRPData.csv", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void pdfOpensInThePreviewWithOneRowPerRecord() throws Exception {
        start(HISTORY);
        insert(72, NOW - 3 * DAY, "morning walk in the park", "st_rest");
        insert(95, NOW - 33 * DAY, "", "heartrate");
        insert(88, NOW - 2 * DAY, "stairs", "st_heavy_ex");
        insert(61, NOW - 400 * DAY, "too old", "heartrate");
        HistoryChartActivity chart = chart();
        shadowOf(chart).clickMenuItem(R.id.export_menu);
        PhoneHost.idle();
        DateRangeFragment dialog = exportDialog(chart);
        dialog.binding.lastYearButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();

        PdfPreviewFragment preview = (PdfPreviewFragment) chart.getSupportFragmentManager().findFragmentByTag("PDF_PREVIEW_FRAGMENT");
        assertEquals(1, preview.adapter.getItemCount());
        assertEquals(1, preview.recyclerView.getChildCount());
        // ISO-8859-1 turns each byte into one char, so the PDF's text operators can be matched as
        // a string.
        String pdf = new String(Files.readAllBytes(documents("HRPData.pdf").toPath()), StandardCharsets.ISO_8859_1);
        List<String> rows = new ArrayList<>();
        // Collects the string shown by each Tj operator that starts with a row number.
        for (Matcher row = Pattern.compile("\\((#\\d+, [^)]*)\\) Tj").matcher(pdf); row.find(); ) {
            rows.add(row.group(1));
        }
        // In time order, whatever the order they were stored in.
        assertEquals(Arrays.asList("#0, General, ", "#1, Resting, morning walk in the ", "#2, Heavy exercise, stairs"), rows);
    }

    /**
     * xhdpi and native graphics give real text measurements, which the page layout needs.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFullFirstPdfPageShowsItsLastRowAboveTheFooter() throws Exception {
        start(HISTORY);
        // Thirty-one records at half-day steps, 0.5 to 15.5 days back, all inside last month, fill
        // the first page.
        for (int i = 1; i <= 31; i++) {
            insert(70, NOW - i * DAY / 2, "", "heartrate");
        }
        DateRangeFragment dialog = exportFromHistoryTab();
        dialog.binding.pdfButton.performClick();
        dialog.binding.lastMonthButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();

        // Heights on page 1, from its foot: the last row's lower line, then the top of the footer (the last text).
        String page1 = new String(Files.readAllBytes(documents("HRPData.pdf").toPath()), StandardCharsets.ISO_8859_1).split("/MediaBox")[1];
        float lastRow = 0, footerTop = 0;
        // Groups are font size, y, and a # that marks a row. PDF y grows upward from the page
        // foot.
        for (Matcher text = Pattern.compile("/F1 ([\\d.]+) Tf 1 0 0 1 [\\d.]+ ([\\d.]+) Tm \\((#)?").matcher(page1); text.find(); ) {
            float y = Float.parseFloat(text.group(2));
            // A row keeps its y. Other text records its top as y plus its font size, so the last
            // text matched sets the footer's top.
            if (text.group(3) != null) lastRow = y; else footerTop = y + Float.parseFloat(text.group(1));
        }
        // The last row must sit higher than the footer's top, or the two overlap.
        assertTrue(lastRow + " over " + footerTop, lastRow > footerTop);
    }

    @Test
    public void saveCopiesTheExportToThePickedPlaceAndShareHandsItOn() throws Exception {
        start(HISTORY);
        insert(72, NOW - DAY, "", "st_rest");
        DateRangeFragment dialog = exportFromHistoryTab();
        // The copy must match the generated file byte for byte. The message then names the picked
        // file, not HRPData.csv.
        File copy = saveCsvAs(dialog, "mine.csv");
        assertArrayEquals(Files.readAllBytes(documents("HRPData.csv").toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("History saved to mine.csv", message(ShadowDialog.getLatestDialog()));

        dialog.binding.pdfButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();
        PdfPreviewFragment preview = (PdfPreviewFragment) main.getSupportFragmentManager().findFragmentByTag("PDF_PREVIEW_FRAGMENT");
        preview.binding.toolbar.getMenu().performIdentifierAction(R.id.save_menu, 0);
        copy = new File(main.getCacheDir(), "mine.pdf");
        // The preview's save uses request code 105, while a CSV save from the result dialog uses
        // 102.
        pick(main, Intent.ACTION_CREATE_DOCUMENT, 105, Uri.fromFile(copy));
        assertArrayEquals(Files.readAllBytes(documents("HRPData.pdf").toPath()), Files.readAllBytes(copy.toPath()));

        preview.binding.toolbar.getMenu().performIdentifierAction(R.id.share_menu, 0);
        // Share starts a chooser that wraps an ACTION_SEND. Its stream is the FileProvider uri,
        // and reading it through the content resolver gives the PDF's bytes.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(shared("HRPData.pdf"), uri);
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(documents("HRPData.pdf").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void anEmptyRangeGivesAnEmptyCsvAndNoPdf() throws Exception {
        start(HISTORY);
        // The only record is 20 days back, outside the first range.
        insert(61, NOW - 20 * DAY, "", "heartrate");
        DateRangeFragment dialog = exportFromHistoryTab();
        // With PDF selected, an empty range shows a message and writes no file or preview.
        dialog.binding.generateButton.performClick();
        settle();
        assertEquals("No records in this range.", message(ShadowDialog.getLatestDialog()));
        assertFalse(documents("HRPData.pdf").exists());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PDF_PREVIEW_FRAGMENT"));
        dialog.binding.csvButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();
        // An empty CSV is still written, with no header, and reported as saved.
        assertEquals(0, documents("HRPData.csv").length());
        assertEquals("History saved to HRPData.csv", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anEmptyCsvIsSavedToThePickedPlace() throws Exception {
        start(HISTORY);
        // A history with no records at all still saves an empty file to the picked place.
        File copy = saveCsvAs(exportFromHistoryTab(), "empty.csv");
        assertEquals(0, copy.length());
        assertEquals("History saved to empty.csv", message(ShadowDialog.getLatestDialog()));
    }

    /** Exports the range as CSV and saves it, through the result dialog, to the picked file. */
    private File saveCsvAs(DateRangeFragment dialog, String name) throws Exception {
        dialog.binding.csvButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();
        // The neutral button of the result dialog starts the create-document picker.
        press(AlertDialog.BUTTON_NEUTRAL);
        File copy = new File(main.getCacheDir(), name);
        pick(main, Intent.ACTION_CREATE_DOCUMENT, 102, Uri.fromFile(copy));
        return copy;
    }

    @Test
    public void aRecordWithoutReadingsKeepsItsRowInThePdf() throws Exception {
        start(HISTORY);
        // Stored with an empty readings list, the record still gets its row.
        AppDatabase.databaseExecutor.submit(() -> repository.insert(
                new HeartRateRecord(72, NOW - 2 * DAY, NOW - 2 * DAY, "", "st_rest", new ArrayList<>()))).get();
        insert(88, NOW - DAY, "", "heartrate");
        DateRangeFragment dialog = exportFromHistoryTab();
        dialog.binding.generateButton.performClick();
        settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PDF_PREVIEW_FRAGMENT"));
        String pdf = new String(Files.readAllBytes(documents("HRPData.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("(#0, Resting, ) Tj"));
        assertTrue(pdf.contains("(#1, General, ) Tj"));
    }

    @Test
    public void whileUnpaidExportOpensThePremiumDialog() throws Exception {
        // No purchases, so the export button opens the premium dialog instead of the export
        // dialog.
        start();
        exportFromHistoryTab();
        assertNull(exportDialog(main));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PREMIUM_FRAGMENT"));
    }

    @Test
    public void theDatabaseFileIsCopiedOutAndBack() throws Exception {
        start(HISTORY);
        long id = insert(72, NOW - DAY, "kept", "st_rest");
        SettingsFragment settings = settings();
        settings.findPreference("export_db").performClick();
        PhoneHost.idle();
        // Database export asks for confirmation first, then picks with request code 104. The
        // content uri sends the copy through the FileProvider into Documents.
        press(AlertDialog.BUTTON_POSITIVE);
        pick(settings.requireActivity(), Intent.ACTION_CREATE_DOCUMENT, 104, shared("backup.db"));
        assertEquals("Database exported to backup.db", message(ShadowDialog.getLatestDialog()));

        // Emptying the history before import shows that the record comes back from the file.
        AppDatabase.databaseExecutor.submit(() -> repository.delete(id)).get();
        assertTrue(stored().isEmpty());
        settings.findPreference("import_db").performClick();
        // Import opens a document with request code 103 and asks for confirmation after the pick.
        pick(settings.requireActivity(), Intent.ACTION_OPEN_DOCUMENT, 103, shared("backup.db"));
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("History imported.", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", stored().get(0).getNote());
    }

    @Test
    public void anExportedCsvImportsBackIntoAnEmptyHistory() throws Exception {
        start(PREMIUM);
        // The backslash and quotes in the note must survive both the CSV export and its import.
        insert(72, NOW - 3 * DAY, "morning, \"calm\" \\o/", "st_rest");
        insert(95, NOW - DAY, "", "st_after_ex");
        SettingsFragment settings = settings();
        settings.findPreference("export_history").performClick();
        PhoneHost.idle();
        DateRangeFragment dialog = exportDialog((AppCompatActivity) settings.requireActivity());
        dialog.binding.csvButton.performClick();
        dialog.binding.generateButton.performClick();
        settle();
        // Clearing leaves no records, so the import alone fills the history.
        AppDatabase.databaseExecutor.submit(repository::clear).get();

        settings.findPreference("import_db").performClick();
        // The same import_db entry accepts the exported CSV as well as a database file.
        pick(settings.requireActivity(), Intent.ACTION_OPEN_DOCUMENT, 103, shared("HRPData.csv"));
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        List<HeartRateRecord> records = stored();
        assertEquals(2, records.size());
        assertEquals(72, (int) records.get(0).getHeartRate());
        assertEquals("st_rest", records.get(0).getType());
        assertEquals("morning, \"calm\" \\o/", records.get(0).getNote());
        // The CSV keeps only minutes, so the time comes back rounded down to a minute. For
        // example, 1,000,059,999 / 60000 = 16667, and × 60000 = 1,000,020,000.
        assertEquals((NOW - 3 * DAY) / 60000 * 60000, (long) records.get(0).getTimestamp());
        assertEquals("st_after_ex", records.get(1).getType());
    }
}
