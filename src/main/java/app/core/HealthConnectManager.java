/*
 * Connects an activity to Health Connect to write single heart-rate readings, import up to twelve
 * weeks of this app's heart-rate records into the local repository, delete records and handle
 * permissions. initialize must run first: it stores the activity, registers the permission
 * launcher and calls connect, which creates the client only when the SDK status check passes.
 * Every client call is a suspend function driven through runBlocking, so these methods block the
 * calling thread until Health Connect answers. Imported samples are saved on the database
 * executor, and historyImported decides whether that save first clears the repository.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Device;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;

import java.text.Format;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class HealthConnectManager {

    /**
     * Set by initialize. It is read by the methods that show UI, start activities or create the
     * client, so those fail with NullPointerException if they run first.
     */
    public BaseActivity activity;
    public HeartRateRepository repository;
    public SettingsStore settings;
    /**
     * Number of samples queued by the latest import that found data. restartImport resets it to
     * zero.
     */
    public int importedCount = 0;
    /**
     * False after construction or restartImport. The next saveSamples run clears the repository
     * before inserting and sets this flag, so later runs only append.
     */
    public boolean historyImported = false;
    public int retryCount = 0;
    /**
     * Non-null while an import dialog may be showing. importHistory and disconnect dismiss it and
     * null the reference, so it is never dismissed twice.
     */
    public ProgressDialog progressDialog;

    /**
     * Created lazily by ensureClient and stays null when checkAvailability fails. While it is
     * null, ensurePermissions and hasPermissions return false.
     */
    public HealthConnectClient client;
    /**
     * Registered in initialize with the Health Connect permission contract. launch takes the set
     * of permission strings to request.
     */
    public ActivityResultLauncher permissionLauncher;

    public HealthConnectManager(HeartRateRepository repository, SettingsStore settings) {
        this.repository = repository;
        this.settings = settings;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Passes prompt=false to checkAvailability, so connect never opens the install page. An
     * unavailable SDK simply leaves the client null.
     */
    public final void connect() {
        Timber.d("Connecting...");
        if (checkAvailability(activity, false)) {
            this.ensureClient();
        }
    }

    public void disconnect() {
        Timber.d("Disconnecting...");
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns without action when the SDK check fails. Otherwise it starts the Health Connect
     * settings screen through its action string.
     */
    public void openHealthConnectSettings() {
        if (!checkAvailability(activity, false)) {
            return;
        }
        Intent intent = new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS");
        activity.startActivity(intent);
    }

    public void deleteAllHeartRates() {
        // Requires the write permission. When it is missing, ensurePermissions may launch the
        // request, and this method returns without deleting anything.
        if (ensurePermissions(true)) {
            try {
                // No start or end is given to the filter, so the deletion is not limited by time.
                TimeRangeFilter timeRangeFilter = new TimeRangeFilter();
                KClass type = Reflection.getOrCreateKotlinClass(HeartRateRecord.class);
                // runBlocking drives the suspend delete and waits for it. The success toast
                // appears only after a normal return, not after an InterruptedException.
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> deleteRecords(type, timeRangeFilter, (CoroutineScope) scope, (Continuation) continuation));
                showToast(activity.getString(R.string.health_connect_success_deleted_data));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses an existing client, so repeated connect calls keep a single instance.
     */
    public final void ensureClient() {
        if (null == this.client) {
            this.client = HealthConnectClient.getOrCreate(activity);
        }
    }

    /**
     * Hands the continuation to the suspend client call so runBlocking can drive it. The scope
     * argument is not passed on. readRecords, insertRecords and the permission helpers follow the
     * same pattern.
     */
    private Object deleteRecords(KClass type, TimeRangeFilter timeRangeFilter, CoroutineScope scope, Continuation continuation) {
        return client.deleteRecords(type, timeRangeFilter, continuation);
    }

    /**
     * Writes only while the stored flag is false. This can turn the flag on, but once it is true
     * this method never turns it off.
     */
    public final void setSyncEnabled(boolean enabled) {
        if (!settings.isGoogleFitLog()) {
            settings.setGoogleFitLog(enabled);
        }
    }

    public final void showToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setText(message);
        toast.show();
    }

    /**
     * Runs on the database executor. The first run after construction or restartImport clears the
     * repository, so a re-import replaces the stored history instead of duplicating it.
     */
    private void saveSamples(List<app.core.HeartRateRecord> samples) {
        if (!this.historyImported) {
            this.repository.clear();
            this.historyImported = true;
        }
        for (app.core.HeartRateRecord sample : samples) {
            this.repository.insert(sample);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, reads this app's heart-rate records for the last
     * twelve weeks, turns each sample into a local record and queues them for saving. The read
     * blocks in runBlocking while this same method also creates UI.
     */
    public final void importHistory() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.import_history_dialog));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        long endTime = cal.getTimeInMillis();
        // Moves the calendar back twelve weeks from now. For example, ending today the start is 84
        // days earlier.
        cal.add(Calendar.WEEK_OF_YEAR, -12);
        long startTime = cal.getTimeInMillis();
        Format dateFormat = ExportHelper.getLocalDateTimeFormat(activity);
        Timber.d("Range Start: %s", dateFormat.format(startTime));
        Timber.d("Range End: %s", dateFormat.format(endTime));

        TimeRangeFilter timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime));
        // The origin filter holds only this app's package name, so records written by other apps
        // are not read.
        Set<DataOrigin> dataOriginFilter = new HashSet<>();
        dataOriginFilter.add(new DataOrigin(activity.getPackageName()));
        KClass type = Reflection.getOrCreateKotlinClass(HeartRateRecord.class);

        try {
            // ascendingOrder is false, so records come newest first. With a page size of 1000 and
            // no page token, only that first page is read.
            ReadRecordsRequest request = new ReadRecordsRequest(
                    type,
                    timeRangeFilter,
                    dataOriginFilter,
                    false,
                    1000,
                    null
            );
            ReadRecordsResponse readResult =
                    (ReadRecordsResponse) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> readRecords(request, (CoroutineScope) scope, (Continuation) continuation));
            Timber.i("Data query successful");

            final List<app.core.HeartRateRecord> insertedSamples = new ArrayList<>();
            // Entries that are not Health Connect Records are logged and skipped.
            for (Object record : readResult.getRecords()) {
                if (!(record instanceof Record)) {
                    Timber.w("Unrecognized type for record %s", record.getClass());
                    continue;
                }
                Record samples = (Record) record;
                JSONObject metadata = new JSONObject();
                populateRecordJson(metadata, samples.getMetadata());

                if (samples instanceof HeartRateRecord) {
                    HeartRateRecord recordData = (HeartRateRecord) samples;
                    // Each sample becomes one local record. bpm is narrowed to int, and start and
                    // finish are both the sample instant, so each stored record covers a single
                    // moment.
                    for (HeartRateRecord.Sample recordSample : (List<HeartRateRecord.Sample>) recordData.getSamples()) {
                        long bpm = recordSample.getBeatsPerMinute();
                        long timeStart = recordSample.getTime().toEpochMilli();
                        long timeFinish = recordSample.getTime().toEpochMilli();
                        insertedSamples.add(new app.core.HeartRateRecord(
                                (int) bpm,
                                timeStart,
                                timeFinish,
                                "",
                                "heartrate",
                                null));
                    }
                } else {
                    Timber.w("Sample received of unknown type");
                }
            }
            // Saving happens asynchronously. importedCount and the success toast count queued
            // samples, not confirmed inserts. A read with no samples shows the failure toast
            // instead.
            if (insertedSamples.size() > 0) {
                AppDatabase.databaseExecutor.execute(() -> saveSamples(insertedSamples));
                importedCount = insertedSamples.size();
                settings.setUpdateHistory(true);
                showToast(String.format(activity.getString(R.string.import_history_success), "" + importedCount));
            } else {
                showToast(activity.getString(R.string.health_connect_failed_import_data));
            }
            // Dismisses the dialog and clears the reference, so a later disconnect finds nothing
            // to dismiss.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (InterruptedException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies provenance from Health Connect metadata into JSON: id, device, origin package and
     * entry method. Keys for absent id, device or origin are left out, but entryMethod is always
     * written. The device text is manufacturer, a space and model, so a manufacturer X with no
     * model gives "X null".
     */
    public static void populateRecordJson(JSONObject json, Metadata metadata) throws JSONException {
        String metadataId = metadata.getId();
        if (metadataId != null) {
            json.put("id", metadataId);
        }

        Device device = metadata.getDevice();
        if (device != null) {
            String manufacturer = device.getManufacturer();
            String model = device.getModel();
            if (manufacturer != null || model != null) {
                json.put("sourceDevice", manufacturer + " " + model);
            }
        }

        DataOrigin dataOrigin = metadata.getDataOrigin();
        if (dataOrigin != null) {
            json.put("sourceBundleId", dataOrigin.getPackageName());
        }

        int recordingMethod = metadata.getRecordingMethod();
        String recordingMethodString;
        // Codes 1, 2 and 3 map to the labels below. Any other value, including 0, becomes unknown.
        switch (recordingMethod) {
            case 2:
                recordingMethodString = "automatically_recorded";
                break;
            case 1:
                recordingMethodString = "actively_recorded";
                break;
            case 3:
                recordingMethodString = "manual_entry";
                break;
            default:
                recordingMethodString = "unknown";
                break;
        }
        json.put("entryMethod", recordingMethodString);
    }

    private Object insertRecords(final List<Record> records, final CoroutineScope scope, final Continuation continuation) {
        return client.insertRecords(records, continuation);
    }

    private Object readRecords(final ReadRecordsRequest request, final CoroutineScope scope, final Continuation continuation) {
        return client.readRecords(request, continuation);
    }

    /**
     * Writes one reading as a HeartRateRecord that spans the minute before date, with its single
     * sample at the start of that minute. For example, date 10:30:00 gives a record from 10:29:00
     * to 10:30:00 with the sample at 10:29:00. Without the write permission it may launch the
     * request and returns without writing.
     */
    public void saveHeartRate(Date date, int heartRate) {
        if (!this.ensurePermissions(true)) {
            Timber.d("Failed saving to Health Connect: Not login");
            return;
        }
        final List<Record> heartData = new LinkedList<>();
        final List<HeartRateRecord.Sample> heartDataRows = new LinkedList<>();

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final long endTime = cal.getTimeInMillis();
        cal.add(Calendar.MINUTE, -1);
        final long startTime = cal.getTimeInMillis();
        heartDataRows.add(new HeartRateRecord.Sample(Instant.ofEpochMilli(startTime), heartRate));
        heartData.add(new HeartRateRecord(
                Instant.ofEpochMilli(startTime),
                null,
                Instant.ofEpochMilli(endTime),
                null,
                heartDataRows,
                Metadata.EMPTY
        ));
        try {
            InsertRecordsResponse response =
                    (InsertRecordsResponse) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> insertRecords(heartData, (CoroutineScope) scope, (Continuation) continuation));
            List<String> uids = response.getRecordIdsList();
            Timber.i("Data written of type Heart Rate, id: %s", uids.get(0));
            if (uids.size() > 0) {
                Timber.d("Data insert was successful!");
            } else {
                showToast(activity.getString(R.string.health_connect_failed_save_data));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store app's page for the Health Connect package. The url query parameter carries
     * an encoded onboarding link, and overlay and callerId are set as extras.
     */
    public final void promptInstall() {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setPackage("com.android.vending");
        viewIntent.setData(Uri.parse("market://details?id="
                + "com.google.android.apps.healthdata"
                + "&url=healthconnect%3A%2F%2Fonboarding"));
        viewIntent.putExtra("overlay", true);
        viewIntent.putExtra("callerId", activity.getPackageName());
        activity.startActivity(viewIntent);
    }

    private Object getGrantedPermissions(final CoroutineScope scope, final Continuation continuation) {
        return client.getPermissionController().getGrantedPermissions(continuation);
    }

    /**
     * Returns true only when the heart-rate write permission is already granted. With request=true
     * and the permission missing, it launches the permission dialog and returns false at once; the
     * answer arrives later in the launcher callback. It returns false without creating anything
     * while client is null.
     */
    public final boolean ensurePermissions(final boolean request) {
        if (null == client) {
            return false;
        }

        try {
            this.ensureClient();
            final Set<String> currentPermissions =
                    (Set<String>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> getGrantedPermissions((CoroutineScope) scope, (Continuation) continuation));
            final Set<String> requiredPermissions = new HashSet<>();
            requiredPermissions.add(HealthPermission.getWritePermission(Reflection.getOrCreateKotlinClass(HeartRateRecord.class)));
            // The loop returns on the first permission not yet granted, so each call launches at
            // most one request.
            for (String required : requiredPermissions) {
                if (currentPermissions.contains(required)) {
                    continue;
                }
                if (request) {
                    requiredPermissions.add(required);
                }
                if (request && !requiredPermissions.isEmpty()) {
                    Timber.i("requesting authorization");
                    this.permissionLauncher.launch(requiredPermissions);
                }
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as ensurePermissions, but it checks the heart-rate read permission. restartImport
     * uses it to gate the import.
     */
    public final boolean hasPermissions(final boolean request) {
        if (null == client) {
            return false;
        }

        try {
            final Set<String> currentPermissions =
                    (Set<String>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> fetchGrantedPermissions((CoroutineScope) scope, (Continuation) continuation));
            final Set<String> requiredPermissions = new HashSet<>();
            requiredPermissions.add(HealthPermission.getReadPermission(Reflection.getOrCreateKotlinClass(HeartRateRecord.class)));
            for (String required : requiredPermissions) {
                if (currentPermissions.contains(required)) {
                    continue;
                }
                if (request) {
                    requiredPermissions.add(required);
                }
                if (request && !requiredPermissions.isEmpty()) {
                    Timber.i("requesting authorization");
                    this.permissionLauncher.launch(requiredPermissions);
                }
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    private Object fetchGrantedPermissions(final CoroutineScope scope, final Continuation continuation) {
        return client.getPermissionController().getGrantedPermissions(continuation);
    }

    /**
     * Launches the permission request only when the write permission is not yet granted. The
     * boolean result is dropped.
     */
    public void requestPermissions() {
        this.ensurePermissions(true);
    }

    /**
     * Resets historyImported so the next saved batch clears the repository first. It imports only
     * if the read permission is already granted; otherwise the request is launched and no import
     * runs in this call.
     */
    public void restartImport() {
        this.historyImported = false;
        this.importedCount = 0;
        if (this.hasPermissions(true)) {
            importHistory();
        }
    }

    /**
     * Must run before the other methods, while the host is early enough in its lifecycle that
     * registerForActivityResult is allowed, which is before it is started. A non-null fragment
     * owns the launcher; otherwise the activity does.
     */
    public void initialize(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        ActivityResultContract contract = PermissionController.createRequestPermissionResultContract();
        if (null == fragment) {
            permissionLauncher = activity.registerForActivityResult(contract, new ActivityResultCallback() {
                // Logs each permission in the result and then turns the sync flag on whatever was
                // granted. An empty result still calls setSyncEnabled(true).
                public void onPermissionsResult(Set<String> result) {
                    Timber.i("got results from authorization request");
                    for (String perm : result) {
                        Timber.i("Permission: %s", perm);
                    }
                    setSyncEnabled(true);
                }

                @Override
                public void onActivityResult(Object result) {
                    this.onPermissionsResult((Set<String>) result);
                }
            });
        } else {
            permissionLauncher = fragment.registerForActivityResult(contract, new ActivityResultCallback() {
                public void onPermissionsResult(Set<String> result) {
                    Timber.i("got results from authorization request");
                    for (String perm : result) {
                        Timber.i("Permission: %s", perm);
                    }
                    setSyncEnabled(true);
                }

                @Override
                public void onActivityResult(Object result) {
                    this.onPermissionsResult((Set<String>) result);
                }
            });
        }
        connect();
    }

    /**
     * Status 1 returns false with no prompt. Status 2 returns false and opens the install page
     * only when prompt is true. Every other status returns true. Both callers in this class pass
     * false.
     */
    public boolean checkAvailability(Context context, boolean prompt) {
        int sdkStatus = HealthConnectClient.getSdkStatus(context);
        if (sdkStatus == 1) {
            return false;
        }
        if (sdkStatus == 2) {
            if (prompt) {
                promptInstall();
            }
            return false;
        }
        return true;
    }
}
