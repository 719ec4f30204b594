/*
 * Gathers app-wide helpers around heart-rate history. These cover CSV export and import of records
 * through a repository, whole-file export and import of the database, PDF export handoff, share
 * and save dialogs, notifications, date formats, device identifiers and checks built on settings.
 * Export and import work runs off the main thread, on AppDatabase.databaseExecutor or an
 * AsyncTask. The result then returns to the main thread, where the progress dialog is dismissed, a
 * dialog or toast reports the outcome and FLAG_KEEP_SCREEN_ON is cleared. Methods that read the
 * activity field need it set first, as startExport, importFile, startDatabaseExport and
 * startDatabaseImportPicker do. Methods that read repository or preferences need the
 * three-argument constructor.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.graph.HistoryChartActivity;
import com.garteno.heartrate.ui.main.MainActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;
import com.google.common.base.Strings;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ExportHelper {
    /**
     * File name that both database tasks resolve through getDatabasePath and copy whole, out to a
     * chosen document or in from one.
     */
    private static final String DATABASE_NAME = "heartrateplus.db";
    /**
     * The three screen fields are static, so whichever instance last ran loadDisplayMetrics sets
     * them for every caller.
     */
    public static int screenHeight;
    public static int chartWidthDp;
    public static int screenWidth;
    /**
     * Owns no lifecycle: it is assigned by the start methods and then used for dialogs, strings,
     * toasts and window flags until another call replaces it.
     */
    public Activity activity;
    /**
     * Pixels per dp from the resources' display metrics; dpToPx multiplies by it and stays 0 after
     * the no-argument constructor.
     */
    public float density;
    public Context context;
    /**
     * Both stay null unless the three-argument constructor is used, and every CSV, sensor and
     * settings method dereferences them.
     */
    public HeartRateRepository repository;
    public SettingsStore preferences;

    /**
     * Leaves repository and preferences null, so only the methods that need context and display
     * metrics work on such an instance.
     */
    public ExportHelper(Context context) {
        this.context = context;
        loadDisplayMetrics(context);
    }

    public ExportHelper(Context context, HeartRateRepository repository, SettingsStore preferences) {
        this.context = context;
        this.repository = repository;
        this.preferences = preferences;
        loadDisplayMetrics(context);
    }

    /**
     * Sets no field and does not touch the static screen metrics.
     */
    public ExportHelper() {
    }

    /**
     * Static route to showToast, so the toast appears on exportHelper.activity, which must already
     * be set.
     */
    public static void showMessage(ExportHelper exportHelper, String message) {
        exportHelper.showToast(message);
    }

    /**
     * The body carries device model, release, SDK level, a fixed version string, the package and
     * the value of getSerialNumber; a null there is concatenated as the text "null". ACTION_SENDTO
     * with a mailto: URI limits the chooser to mail handlers, and when none exists the exception
     * is only printed.
     */
    public static void sendFeedbackEmail(Context context) {
        String body = "\n\n" + "Device model:" + android.os.Build.MODEL +
                "\nDevice firmware:" + android.os.Build.VERSION.RELEASE + "-" + android.os.Build.VERSION.SDK_INT +
                "\nSoftware version:2.9.3 - 232450210" +
                "\nPackage:com.garteno.heartrate" +
                "\nDevice ID:" + getSerialNumber(context);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.feedback_mailto)});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_title)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads Build.SERIAL reflectively; when the value is empty, or the read throws, the result
     * falls back to ANDROID_ID from Settings.Secure.
     */
    public static String getDeviceSerial(Context context) {
        try {
            String realSerial = (String) Build.class.getField("SERIAL").get(null);
            if (TextUtils.isEmpty(realSerial)) {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                return realSerial;
            }
        } catch (Exception e) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * The channel is looked up by its id and built only when missing, so light, sound and the
     * vibrate choice of the first call stay with it; on later calls vibrate only reaches
     * builder.setVibrate. Passing a notificationId that is already showing replaces that
     * notification.
     */
    public static void showHeartRateNotification(Context context, String title, String message, boolean vibrate, int notificationId, boolean dismissible) {
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE is added on API levels above R; with request code 0 and the same intent,
        // every call shares one PendingIntent that opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("Notification about heart rate");
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        if (notificationChannel == null) {
            NotificationChannel newChannel = new NotificationChannel("Notification about heart rate", "Notification about heart rate", NotificationManager.IMPORTANCE_HIGH);
            newChannel.setLightColor(Color.YELLOW);
            newChannel.enableLights(true);
            if (vibrate) {
                newChannel.enableVibration(true);
                newChannel.setVibrationPattern(new long[]{1000, 1000, 1000});
            }
            newChannel.setSound(defaultUri, audioAttributes);
            notificationManager.createNotificationChannel(newChannel);
        }
        // The same string serves as channel id in the constructor and in setChannelId;
        // setAutoCancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Notification about heart rate").setContentIntent(contentIntent).setContentTitle(title).setContentText(message).setChannelId("Notification about heart rate").setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title)).setSmallIcon(R.mipmap.ic_launcher).setLights(Color.YELLOW, 500, 500).setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        // The priority counts only where notification channels do not exist.
        builder.setColor(Color.WHITE).setPriority(NotificationCompat.PRIORITY_MAX);
        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000, 1000});
        }
        builder.setSound(defaultUri);
        // When dismissible, clearing the notification starts the service that handles the DISMISS
        // action inside this package, with the extra notification-id set to 4 whatever
        // notificationId was passed.
        if (dismissible) {
            Intent dismissIntent = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
            dismissIntent.putExtra("notification-id", 4);
            dismissIntent.setPackage(context.getPackageName());
            builder.setDeleteIntent(PendingIntent.getService(context, 0, dismissIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Appends a time part to the locale's short date pattern, for example "M/d/yy" becomes "M/d/yy
     * HH:mm:ss" in 24-hour mode or "M/d/yy hh:mm aa" in 12-hour mode. The CSV export formats dates
     * with it and the import parses with it, so a file written under another locale or clock
     * setting falls back to the import time for each row.
     */
    public static SimpleDateFormat getLocalDateTimeFormat(Context context) {
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
        return new SimpleDateFormat(simpleDateFormat.toLocalizedPattern() + (DateFormat.is24HourFormat(context) ? " HH:mm:ss" : " hh:mm aa"));
    }

    /**
     * Unlike getLocalDateTimeFormat, the 12-hour branch keeps seconds, and the formatter is built
     * with the default locale.
     */
    public static SimpleDateFormat getMediumDateTimeFormat(Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        // If the locale does not give a SimpleDateFormat,
        // the default pattern of new SimpleDateFormat() is kept.
        java.text.DateFormat dateInstance = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
        if (dateInstance instanceof SimpleDateFormat) {
            simpleDateFormat = new SimpleDateFormat(((SimpleDateFormat) dateInstance).toPattern() + (DateFormat.is24HourFormat(context) ? " HH:mm:ss" : " hh:mm:ss aa"), Locale.getDefault());
        }
        return simpleDateFormat;
    }

    /**
     * Values of 24 or more step back whole days, values below 24 step back hours; 5 gives
     * HOUR_OF_DAY -5, 48 gives DAY_OF_YEAR -2, and 30 gives -30 / 24 = -1 day because integer
     * division drops the remainder. Calendar.add carries into month and year.
     */
    public static long getTimeMillisAgo(int hourOrDay) {
        Calendar instance = Calendar.getInstance();
        int field = Calendar.DAY_OF_YEAR;
        int amount = -hourOrDay;
        if (hourOrDay >= 24) {
            amount /= 24;
        } else {
            field = Calendar.HOUR_OF_DAY;
        }
        instance.add(field, amount);
        return instance.getTimeInMillis();
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false; flag 0 asks for no extra package details.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The read is serialised on the ExportHelper class object, the same lock any static
     * synchronized method of this class would take.
     */
    public static String getAndroidId(Context context) {
        String string;
        synchronized (ExportHelper.class) {
            string = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return string;
    }

    public static Activity getActivity(ExportHelper exportHelper) {
        return exportHelper.activity;
    }

    public static boolean isFragmentActive(Fragment fragment) {
        // Returns false for a null fragment, when isAdded() is false, or when getActivity() is null or finishing.
        return !(fragment == null || !fragment.isAdded() || fragment.getActivity() == null || fragment.getActivity().isFinishing());
    }

    /**
     * Builds the same formatter as getMediumDateTimeFormat, step for step.
     */
    public static SimpleDateFormat getMediumDateTimeFormatLegacy(Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        java.text.DateFormat dateInstance = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
        if (dateInstance instanceof SimpleDateFormat) {
            simpleDateFormat = new SimpleDateFormat(((SimpleDateFormat) dateInstance).toPattern() + (DateFormat.is24HourFormat(context) ? " HH:mm:ss" : " hh:mm:ss aa"), Locale.getDefault());
        }
        return simpleDateFormat;
    }

    /**
     * A null active network means no connection; any exception, such as a missing system service,
     * also returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                // Any active network other than Wi-Fi and mobile returns false.
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when either of the two system feature names is declared by the device;
     * checkHeartRateSensor stores this result.
     */
    public static boolean hasSpo2Sensor(Context context) {
        return context.getPackageManager().hasSystemFeature("com.sec.feature.spo2") || context.getPackageManager().hasSystemFeature("com.sec.feature.spo2zero");
    }

    /**
     * Reads exactly one object from the bytes; on ClassNotFoundException or IOException it logs
     * and returns null, so callers see a failure the same way as a stored null.
     */
    public static Object deserializeObject(byte[] bytes) {
        ObjectInputStream objectInputStream;
        try {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object readObject = objectInputStream.readObject();
            objectInputStream.close();
            return readObject;
        } catch (ClassNotFoundException e) {
            Timber.tag("deserializeObject").e(e, "class not found error");
            return null;
        } catch (IOException e) {
            Timber.tag("deserializeObject").e(e, "io error");
            return null;
        }
    }

    /**
     * Arrays.toString lists only the stack frames, as "[frame, frame]", without the exception's
     * class or message.
     */
    public static String getStackTraceString(Exception exception) {
        return Arrays.toString(exception.getStackTrace());
    }

    public static Context getContext(ExportHelper exportHelper) {
        return exportHelper.context;
    }

    /**
     * Posted to the main looper by exportHistoryToCsv. On success it turns the same fixed CSV file
     * into a content URI through the FileProvider authority, so the result dialog can offer share
     * and save; the low-memory case only shows text.
     */
    private void onExportFinished(ProgressDialog progressDialog, boolean success, boolean lowMemory) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (success) {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "HRPData.csv");
            Uri uri = FileProvider.getUriForFile(context, "com.garteno.heartrate.fileprovider", file);
            showExportResultDialog(activity, String.format(activity.getString(R.string.export_history_success), file.getName()), uri, true);
        } else if (lowMemory) {
            showExportResultDialog(activity, activity.getString(R.string.export_history_low_memo), null, false);
        } else {
            showExportResultDialog(activity, activity.getString(R.string.export_history_failed), null, false);
        }
        // Each export and import finish path clears FLAG_KEEP_SCREEN_ON.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs on the database executor, so nothing here may touch views; the outcome is handed to
     * onExportFinished on the main thread at the end. Free space is reduced to whole MiB by
     * integer division, so the check against 0.1 trips only below 1 MiB: 921600 bytes gives 0 and
     * marks low memory, while 2 MiB gives 2.
     */
    private void exportHistoryToCsv(Bundle bundle, final ProgressDialog progressDialog) {
        boolean success = true;
        List<HeartRateRecord> records;
        boolean lowMemory = false;
        long freeSpace = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getFreeSpace() / 1048576;
        if (freeSpace < 0.1d) {
            Timber.w("Please check %s", freeSpace);
            lowMemory = true;
            success = false;
        } else {
            // Always the same name in the app's Documents directory, so each export replaces the
            // previous file.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "HRPData.csv");
            CSVWriter csvWriter = null;
            try {
                Uri fromFile = Uri.fromFile(file);
                // "wt": mode "w" does not truncate a file: URI, so a shorter export would keep the
                // tail of the last one.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.getContentResolver().openOutputStream(fromFile, "wt"));
                csvWriter = new CSVWriter(outputStreamWriter);
                // A null bundle exports every record (queryTop(-1): no limit). Otherwise the bundle must
                // carry START_DATE and END_DATE in milliseconds.
                if (bundle == null) {
                    records = repository.queryTop(-1);
                } else {
                    records = repository.queryRecords(bundle.getLong("START_DATE"), bundle.getLong("END_DATE"), null, 0);
                }
                // An empty query result leaves the file empty, without a header, and success stays
                // true.
                if (records.size() > 0) {
                    // Five columns in the order id, date, heart rate, status label, note;
                    // importHistoryFromCsv reads them back by index 1 to 4 and looks for an
                    // optional sixth.
                    String[] header = {activity.getString(R.string.export_no), activity.getString(R.string.export_date), activity.getString(R.string.export_result), activity.getString(R.string.export_type), activity.getString(R.string.export_note)};
                    csvWriter.writeNext(header);
                    for (int i = 0; i < records.size(); i++) {
                        HeartRateRecord heartRateRecord = records.get(i);
                        Date date = new Date(heartRateRecord.getTimestamp().longValue());
                        String status = heartRateRecord.getType();
                        // The label starts as general and changes only on a case-insensitive key
                        // match, so unknown types export as general, as getStatusLabel does.
                        String statusLabel = activity.getString(R.string.status_general);
                        if (status.equalsIgnoreCase("heartrate")) {
                            statusLabel = activity.getString(R.string.status_general);
                        } else if (status.equalsIgnoreCase("st_after_ex")) {
                            statusLabel = activity.getString(R.string.status_after_ex);
                        } else if (status.equalsIgnoreCase("st_before_ex")) {
                            statusLabel = activity.getString(R.string.status_before_ex);
                        } else if (status.equalsIgnoreCase("st_heavy_ex")) {
                            statusLabel = activity.getString(R.string.status_heavy_ex);
                        } else if (status.equalsIgnoreCase("st_rest")) {
                            statusLabel = activity.getString(R.string.status_rest);
                        }
                        // Id and heart rate become text by string concatenation, and the date goes
                        // through getLocalDateTimeFormat, which is rebuilt for each row.
                        csvWriter.writeNext(new String[]{heartRateRecord.getId() + "", getLocalDateTimeFormat(activity).format(date), heartRateRecord.getHeartRate() + "", statusLabel, heartRateRecord.getNote()});
                    }
                }
                // Closing flushes the writer; a failure here is only logged and does not turn
                // success false.
                try {
                    csvWriter.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            } catch (Exception e) {
                success = false;
                Timber.e(e);
                if (csvWriter != null) {
                    try {
                        csvWriter.close();
                    } catch (Exception closeException) {
                        Timber.e(closeException);
                    }
                }
            }
        }
        // Final copies are needed for the anonymous Runnable; posting to the main looper is
        // required because the finish step dismisses a dialog and changes the window.
        final boolean finalSuccess = success;
        final boolean finalLowMemory = lowMemory;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onExportFinished(progressDialog, finalSuccess, finalLowMemory);
            }
        });
    }

    /**
     * Called on the main thread; the null check on the dialog lets the finish step run even
     * without one.
     */
    private void onImportFinished(ProgressDialog progressDialog, boolean success) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (success) {
            showToast(context.getString(R.string.import_database_success));
        } else {
            showToast(context.getString(R.string.import_history_failed));
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The status keys a record's type holds, and the labels the exports write for them. */
    private static final String[] STATUS_KEYS = {"heartrate", "st_after_ex", "st_before_ex", "st_heavy_ex", "st_rest"};
    /**
     * Parallel to STATUS_KEYS: the same index pairs a key with its label, so adding a status means
     * adding to both arrays in the same position.
     */
    private static final int[] STATUS_LABELS = {R.string.status_general, R.string.status_after_ex, R.string.status_before_ex, R.string.status_heavy_ex, R.string.status_rest};

    /**
     * The label of a status key; unknown keys read as general, as in the exports.
     */
    public String getStatusLabel(String type) {
        // equalsIgnoreCase returns false for a null type, so null also falls through to the
        // general label.
        for (int i = 0; i < STATUS_KEYS.length; i++) {
            if (STATUS_KEYS[i].equalsIgnoreCase(type)) {
                return context.getString(STATUS_LABELS[i]);
            }
        }
        return context.getString(R.string.status_general);
    }

    /**
     * The CSV export writes the status label (exportHistoryToCsv); a label is stored back under its
     * type key, and any other value is kept as it is.
     */
    private String getStatusKey(String status) {
        // The match is exact and against labels in the current language; with an English "Rest"
        // label, "Rest" maps back to "st_rest", while a file exported in another language keeps
        // its label text as the type.
        for (int i = 0; i < STATUS_KEYS.length; i++) {
            if (status.equals(context.getString(STATUS_LABELS[i]))) {
                return STATUS_KEYS[i];
            }
        }
        return status;
    }

    /**
     * Runs on the database executor and posts the outcome to onImportFinished. The repository is
     * cleared before the first row is read, so a file that stops part way leaves only the rows
     * inserted before that point.
     */
    private void importHistoryFromCsv(Uri uri, final ProgressDialog progressDialog) {
        boolean success = false;
        try {
            InputStream openInputStream = context.getContentResolver().openInputStream(uri);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openInputStream));
            try {
                // RFC 4180, as CSVWriter writes it: a quote is doubled and a backslash is plain text.
                CSVReader csvReader = new CSVReaderBuilder(bufferedReader).withCSVParser(new RFC4180ParserBuilder().build()).build();
                repository.clear();
                // The loop ends only when readNext returns null, which is the one place success
                // becomes true; any exception that escapes the per-field guards ends the import as
                // failed.
                while (true) {
                    // The header row passes through like data, but its result column is not a
                    // number, so value stays 0 and the row is skipped.
                    String[] row = csvReader.readNext();
                    if (row != null) {
                        // Starts as the current time, which is kept for the row whenever parsing
                        // the date column throws.
                        Date currentTimeDate = new Date(System.currentTimeMillis());
                        try {
                            currentTimeDate = getLocalDateTimeFormat(activity).parse(row[1]);
                        } catch (Exception e) {
                        }
                        // 0 marks a row to skip, both for a missing or non-numeric value and for a
                        // literal 0.
                        int value = 0;
                        try {
                            value = Integer.parseInt(row[2]);
                        } catch (Exception e) {
                        }
                        ArrayList arrayList = new ArrayList();
                        try {
                            // An optional sixth column holds Base64 bytes read as big-endian
                            // doubles, 8 bytes each; 20 decoded bytes yield 2 values and the last
                            // 4 are ignored. A value of length 0 or 1 is skipped, and a row with
                            // fewer than six columns throws here and keeps the empty list.
                            String encoded = row[5];
                            if (encoded.length() > 1) {
                                byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
                                if (decode != null) {
                                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(decode));
                                    for (int i = 0; i < decode.length / 8; i++) {
                                        arrayList.add(Double.valueOf(dataInputStream.readDouble()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        if (value != 0 && currentTimeDate != null) {
                            // Rows with fewer than five columns throw on row[4] outside the inner
                            // guards, which reaches the outer catch and ends the import as failed.
                            // The parsed time fills both timestamp arguments, and the status
                            // passes through getStatusKey so labels are stored as type keys.
                            HeartRateRecord heartRateRecord = new HeartRateRecord(Integer.valueOf(Integer.parseInt(row[2])), Long.valueOf(currentTimeDate.getTime()), Long.valueOf(currentTimeDate.getTime()), row[4], getStatusKey(row[3]), arrayList);
                            repository.insert(heartRateRecord);
                        }
                    } else {
                        success = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Timber.tag("Error").d("Error for importing file");
            } finally {
                // The reader is closed whether the loop ends normally or throws, which also closes
                // the stream it wraps.
                bufferedReader.close();
            }
        } catch (Exception e) {
        }
        final boolean finalSuccess = success;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onImportFinished(progressDialog, finalSuccess);
            }
        });
    }

    /**
     * The market: URI opens a store app for this package; if starting it throws, the same intent
     * is retried with a web URL.
     */
    public static void openPlayStoreListing(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("http://apps.example"));
            context.startActivity(intent);
        }
    }

    /**
     * Calls SystemProperties.get through reflection for four property names in turn, then
     * Build.SERIAL, keeping the first non-empty value. It returns null when all are empty or when
     * any reflective step throws.
     */
    public static String getSerialNumber(Context context) {
        String serial = null;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", new Class[]{String.class});
            String value = (String) method.invoke(cls, new Object[]{"gsm.sn1"});
            if (value.equals("")) {
                value = (String) method.invoke(cls, new Object[]{"ril.serialnumber"});
            }
            if (value.equals("")) {
                value = (String) method.invoke(cls, new Object[]{"ro.serialno"});
            }
            if (value.equals("")) {
                value = (String) method.invoke(cls, new Object[]{"sys.serialnumber"});
            }
            if (value.equals("")) {
                value = Build.SERIAL;
            }
            if (!value.equals("")) {
                serial = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    /**
     * Only builds the intent; the caller must start it and handle the case where no store app
     * resolves it.
     */
    public static Intent getPublisherMarketIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:SampleStudio"));
        return intent;
    }

    /**
     * Any failure while reading the package info yields an empty string rather than null.
     */
    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "";
        }
        return versionName;
    }

    public static void vibrate(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    }

    /**
     * The seconds are scaled to milliseconds: with 30, the result is true once more than 30000 ms
     * have passed since the stored last-ad time.
     */
    public static boolean isTimeoutElapsed(SettingsStore preferencesHelper, long seconds) {
        return new Date().getTime() - preferencesHelper.getLastShowOpenAds() > seconds * 1000;
    }

    /**
     * With a URI the dialog offers share, OK and, when showSave is set, save. Save picks a
     * document picker from the extension of the URI's last path segment: ".csv" opens
     * startCsvExport, ".pdf" opens startPdfCreate, and any other extension does nothing. Without a
     * URI only OK is shown.
     */
    public void showExportResultDialog(final Activity activity, String message, final Uri uri, final boolean showSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.export_history);
        builder.setMessage(message);
        if (uri != null) {
            builder.setPositiveButton(R.string.export_share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    shareFile(activity, uri);
                    dialog.dismiss();
                }
            });
            if (showSave) {
                builder.setNeutralButton(R.string.export_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String lastPathSegment = uri.getLastPathSegment();
                        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        if (extension.equalsIgnoreCase(".csv")) {
                            startCsvExport(activity);
                        } else if (extension.equalsIgnoreCase(".pdf")) {
                            startPdfCreate(activity);
                        }
                    }
                });
            }
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Must run on the main thread, since the ProgressDialog is shown here; this export dialog is
     * left cancelable, unlike the import one.
     */
    public final void exportHistory(final Bundle bundle) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.export_history_dialog));
        progressDialog.show();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            public void run() {
                exportHistoryToCsv(bundle, progressDialog);
            }
        });
    }

    /**
     * activity is stored first, because exportHistory and the later result dialog both read the
     * field.
     */
    public void startExport(Activity activity, Bundle bundle) {
        this.activity = activity;
        exportHistory(bundle);
    }

    /**
     * The dialog is made non-cancelable, and the CSV parsing runs on the database executor.
     */
    public final void importHistory(final Uri uri) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(context.getString(R.string.import_history_dialog));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Timber.i("Start import fitness Database!");
        AppDatabase.databaseExecutor.execute(new Runnable() {
            public void run() {
                importHistoryFromCsv(uri, progressDialog);
            }
        });
    }

    /**
     * onError shows the exception message, or the generic failure text when the message is null or
     * empty. onSuccess with a PDF over 25 MiB, by integer division, goes straight to the save
     * picker: 27262976 bytes gives 26 and does, while 26214400 gives 25 and does not. Otherwise
     * the preview opens in whichever of the three activity types is the caller.
     */
    public void startPdfExport(final Activity activity, Bundle bundle) {
        new PdfExporter(activity).startExport(bundle, activity, new PdfExporter.ExportCallback() {
            public void onError(Exception e) {
                if (!Strings.isNullOrEmpty(e.getMessage())) {
                    showExportResultDialog(activity, e.getMessage(), null, false);
                } else {
                    showExportResultDialog(activity, activity.getString(R.string.export_history_failed), null, false);
                }
            }

            public void onSuccess() {
                File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "HRPData.pdf");
                if ((file.length() / 1024) / 1024 > 25) {
                    startPdfCreate(activity);
                    return;
                }
                String name = file.getName();
                Uri uri = FileProvider.getUriForFile(getContext(ExportHelper.this), "com.garteno.heartrate.fileprovider", file);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showPdfPreviewFragment();
                }
                if (activity instanceof HistoryChartActivity) {
                    ((HistoryChartActivity) activity).showPdfPreviewFragment();
                }
                if (activity instanceof SettingActivity) {
                    ((SettingActivity) activity).showPdfPreviewFragment();
                }
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Fields are joined without padding, with the month zero-based and the hour on the 12-hour
     * clock: 14:05:09 on 3 March of year 24 gives "24" + 2 + 3 + 2 + 5 + 9, which is "2423259".
     */
    public final String getTimestampForFileName() {
        String year = new SimpleDateFormat("yy", Locale.US).format(Calendar.getInstance().getTime());
        Calendar instance = Calendar.getInstance();
        return year
                + instance.get(Calendar.MONTH)
                + instance.get(Calendar.DAY_OF_MONTH)
                + instance.get(Calendar.HOUR)
                + instance.get(Calendar.MINUTE)
                + instance.get(Calendar.SECOND);
    }

    /**
     * A compareDays result of 0 gives the today string and 1 gives yesterday; any other result is
     * formatted with the pattern from the long_day_date_format resource.
     */
    public String formatDay(long millis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        if (compareDays(instance, today) == 0) {
            return context.getString(R.string.today);
        }
        if (compareDays(instance, today) == 1) {
            return context.getString(R.string.yesterday);
        }
        java.text.DateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.long_day_date_format));
        Calendar instance3 = Calendar.getInstance();
        instance3.setTimeInMillis(millis);
        return simpleDateFormat.format(instance3.getTime());
    }

    /**
     * month is a zero-based index into the default locale's short month names, as Calendar.MONTH
     * is.
     */
    public String getShortMonthName(int month) {
        return new DateFormatSymbols().getShortMonths()[month];
    }

    /**
     * getRealMetrics measures the full display, including system bars, and the results go into the
     * shared static fields.
     */
    public final void updateScreenMetrics(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * chartWidthDp converts the resource width to dp and subtracts 28: 1080 px at density 2.625
     * gives 411.43, which truncates to 411, so the result is 383.
     */
    public void loadDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        updateScreenMetrics(context);
        chartWidthDp = (int) (((float) displayMetrics.widthPixels) / displayMetrics.density) - 28;
    }

    /**
     * The probe runs once: after setHrmSensorCheckV1(true), later calls return at once. The N4 and
     * hardware-sensor flags follow hasSpo2Sensor, not the heart-rate feature.
     */
    public synchronized void checkHeartRateSensor() {
        Timber.tag("HRM Sensor").i("checkHRMSensor");
        if (!preferences.isHrmSensorCheckV1()) {
            boolean hasHeartRate = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE);
            preferences.setHrmSensor(hasHeartRate);
            if (ExportHelper.hasSpo2Sensor(context)) {
                preferences.setHrmSensorN4(true);
                preferences.setHardwareSensorEnable(true);
            } else {
                preferences.setHrmSensorN4(false);
                preferences.setHardwareSensorEnable(false);
            }
            Timber.tag("HRM Sensor").i(hasHeartRate ? "exist" : "not exist");
            preferences.setHrmSensorCheckV1(true);
        }
    }

    /**
     * Instance form of getLocalDateTimeFormat using the stored context, so it yields the same
     * pattern.
     */
    public SimpleDateFormat getDateTimeFormat() {
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
        return new SimpleDateFormat(simpleDateFormat.toLocalizedPattern() + (DateFormat.is24HourFormat(context) ? " HH:mm:ss" : " hh:mm aa"));
    }

    /**
     * Chooses by suffix without a dot: a name ending in "csv" takes the CSV import on the
     * executor, one ending in "db" takes the raw file copy, and any other name does nothing.
     */
    public void importFile(Activity activity, Uri uri, String fileName) {
        this.activity = activity;
        if (fileName.endsWith("csv")) {
            importHistory(uri);
        } else if (fileName.endsWith("db")) {
            new DatabaseImportTask().execute(new Uri[]{uri});
        }
    }

    /**
     * True only when ads are enabled and the user is not premium.
     */
    public boolean isExportAllowed() {
        if (preferences.isAdsEnable()) {
            return !isPremiumUser();
        }
        return false;
    }

    /**
     * The buffer is sized from available(), at least 1 byte, so an empty file still gets a 1-byte
     * buffer and the loop ends on the first read. Failing to open either stream lands in the outer
     * catch and returns false.
     */
    public Boolean copyFile(Context context, File file, Uri uri) {
        try {
            InputStream fileInputStream = new FileInputStream(file);
            int available = fileInputStream.available();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(uri));
            try {
                byte[] buffer = new byte[Math.max(available, 1)];
                int read;
                while ((read = bufferedInputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, read);
                }
                bufferedInputStream.close();
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (Exception e) {
                    }
                }
                return true;
            } catch (Exception e) {
                try {
                    bufferedInputStream.close();
                } catch (Exception ignored) {
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
                return false;
            } catch (Throwable th) {
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (Exception e) {
                    }
                }
                throw th;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Premium users, or those with the history tag set, get history access.
     */
    public boolean canAccessHistory() {
        return isPremiumUser() || preferences.isHistoryTag();
    }

    /**
     * The stored source is text; any value above 0 counts, and a non-numeric value throws
     * NumberFormatException.
     */
    public boolean isWearSource() {
        return Integer.parseInt(preferences.getMeasureSource()) > 0;
    }


    /**
     * Only a true result is cached, so once stored, later calls skip the camera query, while false
     * is re-checked on every call. A CameraAccessException keeps the count reached so far.
     */
    public boolean hasMultipleRearCameras(){
        // Without the camera permission it returns false without touching the cache.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if( preferences.isMultiCam()){
            return true;
        }
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        int count = 0;

        try {
            String[] cameraIdList = manager.getCameraIdList();
            for (String id : cameraIdList) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                // 카메라의 위치(렌즈 방향) 확인
                int lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
                // 후면 카메라인 경우 카운트 증가
                if (lensFacing == CameraMetadata.LENS_FACING_BACK) {
                    count++;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Timber.tag("Utils").d("Number of rear cam: %s", count);
        // More than one rear-facing camera is required; the result is written to preferences
        // either way.
        boolean result = count > 1;
        preferences.setMultiCam(result);
        return result;
    }

    /**
     * Either of the two tags is enough to count as premium.
     */
    public boolean isPremiumUser() {
        return preferences.isPlatinumTag() || preferences.isLicenseLk();
    }

    public boolean isShowAdsCondition() {
        return preferences.isShowAdsCondition();
    }

    /**
     * Hands the activity to the application's ad manager, which shows its ad only when ads are
     * allowed and the break since the last one has passed.
     */
    public static void showInterstitialAd(Activity activity) {
        ((App) activity.getApplication()).adManager.maybeShowAd(activity);
    }

    /**
     * Delegates to CalendarUtils; formatDay reads 0 as the same day and 1 as the day before.
     */
    public int compareDays(Calendar calendar, Calendar calendar2) {
        return CalendarUtils.compareDays(calendar, calendar2);
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5
     * = 5.0, so 5 px.
     */
    public int dpToPx(int dp) {
        return (int) ((((float) dp) * this.density) + 0.5f);
    }

    public boolean isRateEnabled() {
        return preferences.isRateEnable();
    }

    /**
     * True for premium users or when auto-measure is set.
     */
    public boolean canUseExportFeature() {
        return isPremiumUser() || preferences.isAutoMeasure();
    }

    /**
     * The chosen document returns to the activity's onActivityResult with request code 104;
     * exportDatabase takes that URI.
     */
    public void startDatabaseExport(Activity activity) {
        this.activity = activity;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "HRPDB" + getTimestampForFileName() + ".db");
        activity.startActivityForResult(intent, 104);
    }

    /**
     * Request code 103; the picked URI and its file name suit importFile, which branches on the
     * name's suffix.
     */
    public void startDatabaseImportPicker(Activity activity) {
        this.activity = activity;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, 103);
    }

    /**
     * AsyncTask.execute must be called on the main thread, because onPreExecute shows a dialog
     * there.
     */
    public void exportDatabase(Uri uri) {
        new DatabaseExportTask().execute(new Uri[]{uri});
    }

    /**
     * Besides the read flag and the ClipData on the intent, it grants read and write on the URI to
     * every package that resolves the send intent. Any exception, including a missing chooser
     * target, silently ends the method.
     */
    public void shareFile(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.export_share_message), activity.getString(R.string.app_name)));
        ClipData newRawUri = ClipData.newRawUri(null, uri);
        intent.setClipData(newRawUri);
        try {
            for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            Intent createChooser = Intent.createChooser(intent, context.getString(R.string.export_share));
            createChooser.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivity(createChooser);
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Uses the activity field as the toast's context, so it fails when no start method has set it.
     */
    public final void showToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setText(message);
        toast.show();
    }

    /**
     * Request code 102 with a timestamped ".csv" title from getTimestampForFileName.
     */
    public void startCsvExport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "HRPData" + getTimestampForFileName() + ".csv");
        activity.startActivityForResult(intent, 102);
    }

    /**
     * Request code 105 with a timestamped ".pdf" title; it is also the fallback for oversized
     * PDFs.
     */
    public void startPdfCreate(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "HRPData" + getTimestampForFileName() + ".pdf");
        activity.startActivityForResult(intent, 105);
    }

    /**
     * Copies the raw database file to a chosen document: the dialog goes up on the main thread,
     * the copy runs in the background, and onPostExecute reports the result. The fields carry the
     * target URI and the no-space case from the background step to the result step.
     */
    public class DatabaseExportTask extends AsyncTask<Uri, Integer, Boolean> {
        public Uri exportUri;
        public ProgressDialog progressDialog = null;
        public boolean success = false;
        public boolean noSpace = false;

        public DatabaseExportTask() {
        }

        public void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity(ExportHelper.this));
            progressDialog.setMessage(getActivity(ExportHelper.this).getString(R.string.import_history_dialog));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        public Boolean doInBackground(Uri... params) {
            success = false;
            Uri uri = params[0];
            Timber.i("Start export Database to file!");
            try {
                exportUri = uri;
                // Closing and then asking for the writable database reopens it, and the FULL WAL
                // checkpoint writes logged pages into the main file, so the single file copied
                // below holds the data.
                AppDatabase.getInstance(getContext(ExportHelper.this)).close();
                AppDatabase.getInstance(getContext(ExportHelper.this))
                        .getOpenHelper()
                        .getWritableDatabase()
                        .query("PRAGMA wal_checkpoint(FULL)").close();

                File file = ExportHelper.getActivity(ExportHelper.this).getDatabasePath(DATABASE_NAME);
                File dataDir = new File(context.getFilesDir().getAbsoluteFile().toString());
                // Free space of the internal files directory, in whole MiB by integer division, so
                // only less than 1 MiB counts as no space.
                long freeSpace = dataDir.getFreeSpace() / 1048576;

                if (freeSpace < 0.1d) {
                    Timber.w("Please check %s", freeSpace);
                    noSpace = true;
                } else {
                    Timber.d("exportDir path: %s", uri.toString());
                    // try-with-resources closes the channels and streams in reverse order;
                    // transferFrom copies from position 0 for the source's full size.
                    try (FileInputStream inputStream = new FileInputStream(file);
                         ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");
                         FileOutputStream outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                         FileChannel sourceChannel = inputStream.getChannel();
                         FileChannel outChannel = outputStream.getChannel()) {
                        outChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                    }
                    success = true;
                }
                // When the copy throws, the catch closes it instead.
                AppDatabase.getInstance(getContext(ExportHelper.this)).getOpenHelper().getWritableDatabase().close();
            } catch (Exception e) {
                success = false;
                try {
                    AppDatabase.getInstance(getContext(ExportHelper.this)).getOpenHelper().getWritableDatabase().close();
                } catch (Exception ignored) {
                }
            }
            return success;
        }

        /**
         * Runs on the main thread. On success the file name comes from DocumentFile, and showSave
         * is false, so the dialog offers only share and OK.
         */
        public void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.booleanValue()) {
                showExportResultDialog(getActivity(ExportHelper.this),
                        String.format(getActivity(ExportHelper.this).getString(R.string.export_database_success), DocumentFile.fromSingleUri(getActivity(ExportHelper.this), exportUri).getName()),
                        exportUri, false
                );
            } else if (noSpace) {
                showExportResultDialog(getActivity(ExportHelper.this), getActivity(ExportHelper.this).getString(R.string.export_history_low_memo), null, false);
            } else {
                showExportResultDialog(getActivity(ExportHelper.this), getActivity(ExportHelper.this).getString(R.string.export_history_failed), null, false);
            }
            getActivity(ExportHelper.this).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Overwrites the app's database file with a chosen document, with the same dialog and
     * checkpoint steps as the export task.
     */
    public class DatabaseImportTask extends AsyncTask<Uri, Integer, Boolean> {
        public ProgressDialog progressDialog = null;
        public boolean success = false;

        public DatabaseImportTask() {
        }

        public void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity(ExportHelper.this));
            progressDialog.setMessage(getActivity(ExportHelper.this).getString(R.string.import_history_dialog));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        public Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            success = false;
            Timber.i("Start import fitness Database!");
            try {
                AppDatabase.getInstance(getContext(ExportHelper.this)).close();
                AppDatabase.getInstance(getContext(ExportHelper.this))
                        .getOpenHelper()
                        .getWritableDatabase()
                        .query("PRAGMA wal_checkpoint(FULL)").close();

                File file = getContext(ExportHelper.this).getDatabasePath(DATABASE_NAME);
                // FileOutputStream on the database path truncates the existing file on open, so
                // the copy from position 0 leaves exactly the source's bytes.
                try (ParcelFileDescriptor parcelFileDescriptor = getContext(ExportHelper.this).getContentResolver().openFileDescriptor(uri, "r");
                     FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                     FileOutputStream outputStream = new FileOutputStream(file);
                     FileChannel sourceChannel = inputStream.getChannel();
                     FileChannel outChannel = outputStream.getChannel()) {

                    outChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                }
                success = true;

                // The writable database is closed after the copy; if the copy throws, the catch
                // only marks failure.
                AppDatabase.getInstance(getContext(ExportHelper.this)).getOpenHelper().getWritableDatabase().close();
            } catch (Exception ignored) {
                success = false;
            }
            return success;
        }

        /**
         * Reports through a toast rather than a dialog, then clears the keep-screen-on flag, as
         * every finish step here does.
         */
        public void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.booleanValue()) {
                showMessage(ExportHelper.this, getActivity(ExportHelper.this).getString(R.string.import_database_success));
            } else {
                showMessage(ExportHelper.this, getActivity(ExportHelper.this).getString(R.string.import_history_failed));
            }
            getActivity(ExportHelper.this).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
