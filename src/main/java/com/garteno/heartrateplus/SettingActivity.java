/*
 * Shows the app's preference screen inside a support-library toolbar. Every lifecycle and content
 * override creates the ActivityDelegate if it is still null and then forwards to it. The activity
 * registers itself with the shared HeartRateSensor and ExportManager singletons in onCreate,
 * starts the sensor session on start and resume when connecting is enabled, stops it in onPause,
 * and in onDestroy removes each link only if it still points here. Each list preference's stored
 * value is turned into its summary text by position in a string array. Permission results and the
 * file picker's result lead on to measuring, export, import or a warning dialog.
 */
package com.garteno.heartrateplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.util.ArrayList;

import common.ActivityDelegate;
import common.AppPrefs;
import common.AppSettings;
import common.AutoStopChangeListener;
import common.AutoUpdateChangeListener;
import common.CancelClickListener;
import common.DialogDismissListener;
import common.ExportDbClickListener;
import common.ExportHistoryClickListener;
import common.ExportManager;
import common.GoogleFitChangeListener;
import common.HeartRateSensor;
import common.ImportDbClickListener;
import common.ImportFileClickListener;
import common.ImportHistoryClickListener;
import common.InvalidFileCancelListener;
import common.InvalidFileClickListener;
import common.ResetHistoryClickListener;
import common.SensorCallback;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity {
    private AppPrefs prefs;
    /**
     * Reloaded in both onCreate and onResume from the same keys that RemoveAdsSSActivity writes,
     * so a purchase made on that screen shows up here on return.
     */
    public boolean licensed = false, autoMeasure = false;
    private ListPreference autoStopPref, autoUpdatePref;
    private CheckBoxPreference googleFitPref, hardwareSensorPref;
    private Preference resetHistoryPref, exportHistoryPref, importHistoryPref, exportDbPref, importDbPref;
    private ActivityDelegate delegate;

    /**
     * Static entry points that let outside listener objects call the private updateSummary and
     * openFilePicker.
     */
    public static void updateSummaryFor(SettingActivity activity, String key, String sValue) {
        activity.updateSummary(key, sValue);
    }

    public static void launchFilePicker(SettingActivity activity) {
        activity.openFilePicker();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HeartRateSensor sensor = HeartRateSensor.getInstance();
        // Restarts the session only when one already exists and connecting is enabled.
        if (sensor.session != null) {
            if (AppSettings.connectEnabled) {
                // connection is closed when the application is paused
                sensor.refresh();
                sensor.session.start();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs = new AppPrefs(this);
        AppPrefs.refresh();
        licensed = prefs.getBoolean("LICENSELK", false);
        autoMeasure = prefs.getBoolean("P_AUTO_MEASURE", false);
        HeartRateSensor sensor = HeartRateSensor.getInstance();
        sensor.activity = this;
        // Skipped while AppSettings.connecting is set, so a connection already in progress is not
        // started a second time.
        if (AppSettings.connectEnabled && !AppSettings.connecting) {
            sensor.refresh();
            sensor.session.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Settings are persisted first; the running session is then stopped.
        AppSettings.persist();

        HeartRateSensor sensor = HeartRateSensor.getInstance();
        // Stops the session only if it exists and is running.
        if (sensor.session != null && sensor.session.isRunning()) {
            sensor.session.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HeartRateSensor sensor = HeartRateSensor.getInstance();
        // Sensor state goes into the bundle here and comes back through restoreState in onCreate.
        sensor.saveState(outState);
    }

    /**
     * Updates the summary for a preference (get string values from
     * strings_array)
     * 
     * @param pref Key of the ListPreference
     * @param sValue New preference setting set when not null (else: preference
     *            is read from app settings)
     */
    private void updateSummary(String pref, String sValue) {
        // The cast assumes the key names a ListPreference, which holds for both keys handled
        // below; any other key is looked up but leaves the summary unchanged.
        ListPreference listPref = (ListPreference) findPreference(pref);
        // Set summary to be the user-description for the selected value
        if (pref.equals("auto_stop_interval")) {
            // values 15, 30, 60, 120
            String mValue = AppSettings.prefs.getString(pref, "15");
            if (sValue != null) {
                // A non-null sValue is committed synchronously before the summary is worked out,
                // so the stored value and the summary agree.
                AppSettings.prefs.edit().putString(pref, sValue).commit();
                mValue = sValue;
            }

            String[] mArray = getResources().getStringArray(R.array.auto_stop_values);
            int mIndex = 0;

            // Maps the value to its position in auto_stop_values; for example "60" gives index 2,
            // the third entry. A value not in the list falls back to index 0, so the array order
            // must follow this chain.
            if (mValue.equals("15")) {
                mIndex = 0;
            } else if (mValue.equals("30")) {
                mIndex = 1;
            } else if (mValue.equals("60")) {
                mIndex = 2;
            } else if (mValue.equals("120")) {
                mIndex = 3;
            }
            listPref.setSummary(mArray[mIndex]);
        } else if (pref.equals("auto_update_interval")) {
            // values -1, 1, 3, 5, 10, 15, 30, 60, 180, 360, 720, 1140
            String mValue = AppSettings.prefs.getString(pref, "-1");
            if (sValue != null) {
                AppSettings.prefs.edit().putString(pref, sValue).commit();
                mValue = sValue;
                sValue.equals("-1");
                // For example "30" sets autoUpdateInterval to 30 before the measurement alarm is
                // rescheduled; a value that is not a whole number would throw
                // NumberFormatException here.
                AppSettings.autoUpdateInterval = Long.parseLong(sValue);
                AlarmHelper.startMeasurementAlarm(this);
            }

            String[] mArray = getResources().getStringArray(R.array.auto_update_values);
            int mIndex = 0;

            // Same lookup against auto_update_values; for example "180" gives index 8, and an
            // unlisted value gives index 0.
            if (mValue.equals("-1")) {
                mIndex = 0;
            } else if (mValue.equals("1")) {
                mIndex = 1;
            } else if (mValue.equals("3")) {
                mIndex = 2;
            } else if (mValue.equals("5")) {
                mIndex = 3;
            } else if (mValue.equals("10")) {
                mIndex = 4;
            } else if (mValue.equals("15")) {
                mIndex = 5;
            } else if (mValue.equals("30")) {
                mIndex = 6;
            } else if (mValue.equals("60")) {
                mIndex = 7;
            } else if (mValue.equals("180")) {
                mIndex = 8;
            } else if (mValue.equals("360")) {
                mIndex = 9;
            } else if (mValue.equals("720")) {
                mIndex = 10;
            } else if (mValue.equals("1140")) {
                mIndex = 11;
            }
            listPref.setSummary(mArray[mIndex]);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The delegate must exist before install and its onCreate, and both run before
        // super.onCreate.
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.install();
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Goes through the setContentView override below, which forwards to the delegate.
        this.setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.setSupportActionBar(toolbar);
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.getSupportActionBar().enableHomeAsUp();

        // Must come before the findPreference calls below, which return null for keys not yet
        // loaded and would then fail on the listener calls.
        addPreferencesFromResource(R.xml.preferences);

        // Registers this activity with the sensor before restoring its state; on a first launch
        // savedInstanceState is null.
        HeartRateSensor.getInstance().activity = this;
        HeartRateSensor.getInstance().restoreState(savedInstanceState);
        AppSettings.init(this.getApplicationContext());

        // Cleared again in onDestroy only if it still points to this activity.
        ExportManager.getInstance(this).callback = this;

        prefs = new AppPrefs(this);
        AppPrefs.refresh();
        licensed = prefs.getBoolean("LICENSELK", false);
        autoMeasure = prefs.getBoolean("P_AUTO_MEASURE", false);

        autoStopPref = (ListPreference) findPreference("auto_stop_interval");
        autoStopPref.setOnPreferenceChangeListener(new AutoStopChangeListener(this));

        autoUpdatePref = (ListPreference) findPreference("auto_update_interval");
        autoUpdatePref.setOnPreferenceChangeListener(new AutoUpdateChangeListener(this));

        // Passing null shows the stored values without writing or rescheduling anything.
        updateSummary("auto_update_interval", null);
        updateSummary("auto_stop_interval", null);

        googleFitPref = (CheckBoxPreference) findPreference("googleFit");
        googleFitPref.setOnPreferenceChangeListener(new GoogleFitChangeListener(this));

        hardwareSensorPref = (CheckBoxPreference) findPreference("hardwareSensorEnable");
        // The checkbox stays visible but cannot be changed when the hardware sensor is not
        // supported.
        if (!AppSettings.hardwareSensorSupported) { // Change preference to
                                                    // 'disabled' mode.
            hardwareSensorPref.setEnabled(false);
        }

        resetHistoryPref = findPreference("reset_history");
        resetHistoryPref.setOnPreferenceClickListener(new ResetHistoryClickListener(this));
        
        exportHistoryPref = findPreference("export_history");
        exportHistoryPref.setOnPreferenceClickListener(new ExportHistoryClickListener(this));

        importHistoryPref = findPreference("import_history");
        importHistoryPref.setOnPreferenceClickListener(new ImportHistoryClickListener(this));

        exportDbPref = findPreference("export_db");
        exportDbPref.setOnPreferenceClickListener(new ExportDbClickListener(this));

        importDbPref = findPreference("import_db");
        importDbPref.setOnPreferenceClickListener(new ImportDbClickListener(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        return delegate.getMenuInflater();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(final int layoutResID) {
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unlinks the singletons only while they still point here, so a newer instance that has
        // registered itself keeps its link.
        super.onDestroy();
        if (delegate == null) {
            delegate = ActivityDelegate.create(this, null);
        }
        delegate.onDestroy();
        HeartRateSensor sensor = HeartRateSensor.getInstance();
        if (sensor.activity == this) {
            sensor.activity = null;
        }
        ExportManager exportManager = ExportManager.getInstance(this);
        if (exportManager.callback == this) {
            exportManager.callback = null;
        }
    }

    /**
     * Handle the result of permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // body sensors
        if (requestCode == 101) {
            // A request counts as granted only when exactly one result comes back and it is
            // granted; an empty result, such as from an interrupted request, goes to the warning
            // dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                HeartRateSensor sensor = HeartRateSensor.getInstance();
                // Adds a new callback to the sensor on each grant before measuring starts.
                SensorCallback callback = new SensorCallback(sensor);
                sensor.callbacks.add(callback);
                sensor.refresh();
                sensor.startMeasuring();
            } else {
                showPermissionDialog(1);
            }
        }
        if (requestCode == 103) {
            // Code 103 continues to the file picker, 102 to export and 104 to import; all three
            // share storage warning dialog 2 when refused.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                openFilePicker();
            } else {
                showPermissionDialog(2);
            }
        }
        if (requestCode == 102) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ExportManager.getInstance(this).exportData();
            } else {
                showPermissionDialog(2);
            }
        }
        if (requestCode == 104) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ExportManager.getInstance(this).importData();
            } else {
                showPermissionDialog(2);
            }
        }
    }

    /**
     * dialogId 0, 1 or 2 picks the title and message; any other value shows a dialog with only the
     * OK button. It cannot be cancelled, so it closes only through OK.
     */
    private void showPermissionDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (dialogId == 0) {
            builder.setTitle(getString(R.string.warning_permissions_title));
            builder.setMessage(getString(R.string.warning_permissions_description));
        } else if (dialogId == 1) {
            builder.setTitle(getString(R.string.warning_sensors_title));
            builder.setMessage(getString(R.string.warning_sensors_description));
        } else if (dialogId == 2) {
            builder.setTitle(getString(R.string.warning_extstorage_title));
            builder.setMessage(getString(R.string.warning_extstorage_description));
        }

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_button_OK, new DialogDismissListener(this));
        builder.show();
    }

    /**
     * Asks for a single existing entry with no folder creation, starting at the external storage
     * root; the result comes back under request code 100011.
     */
    private void openFilePicker() {

        Intent intent = new Intent(this, FilePickerActivity.class);

        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        intent.putExtra("nononsense.intent.MODE", 0);

        // start in external storage
        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());

        startActivityForResult(intent, 100011);
    }

    @Override
    @TargetApi(16)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sensor sees every activity result first, whatever its request code.
        HeartRateSensor sensor = HeartRateSensor.getInstance();
        sensor.onResult(requestCode, resultCode);

        // Only a successful result from this activity's own file picker is handled; cancelled or
        // other results stop after the sensor call.
        if (requestCode == 100011 && resultCode == Activity.RESULT_OK) {

            if (data.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false)) {
                // For JellyBean and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = data.getClipData();

                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                        }
                    }
                    // Older versions
                } else {
                    ArrayList<String> paths = data.getStringArrayListExtra("nononsense.intent.PATHS");

                    if (paths != null) {
                        for (String path : paths) {
                            Uri uri = Uri.parse(path);
                        }
                    }
                }

            } else {
                // The check is on the path's last characters, not a real extension:
                // "/sdcard/history.csv" passes and opens the import confirmation with that path,
                // while a null path or any other ending shows the invalid-file dialog.
                String path = data.getData().getPath();

                if (path != null && (path.endsWith("db") || path.endsWith("csv"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning_history_import_title);
                    builder.setMessage(R.string.warning_history_import_description);
                    builder.setPositiveButton(android.R.string.ok, new ImportFileClickListener(this, path));
                    builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning_history_import_title);
                    builder.setMessage(R.string.warning_history_invalid_file);
                    builder.setPositiveButton(android.R.string.ok, new InvalidFileClickListener(this));
                    builder.setNegativeButton(android.R.string.cancel, new InvalidFileCancelListener(this));
                    builder.show();
                }
            }
        }
    }
}
