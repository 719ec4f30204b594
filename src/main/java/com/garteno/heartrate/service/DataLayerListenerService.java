/*
 * Receives Wear Data Layer events from a paired watch, stores the heart rate measurements it
 * sends, acknowledges them back, and logs exceptions the watch reports. For each changed /update
 * item, handleWearData first checks a single-measurement batch against the low and high
 * thresholds. Then, on AppDatabase's single-thread executor, it skips timestamps already stored
 * and inserts the rest. It sends the acknowledged _id values back on /updateSuccess, may copy new
 * records to Health Connect, and either messages the static Handler or sets a history-update flag.
 * /EXCEPTION items are deserialized against a class allow-list and logged with device details. The
 * injected fields are filled on first use.
 */
package com.garteno.heartrate.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.response.InsertRecordsResponse;
import app.core.ContextProvider;
import app.core.DaggerAppComponent;
import app.core.ExportHelper;
import app.core.HeartRateRecord;
import app.core.HeartRateRepository;
import app.core.SettingsStore;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import timber.log.Timber;

public class DataLayerListenerService extends WearableListenerService {

    public static final String TAG = "DataLayerListenerService";

    /**
     * These are the class names, besides Throwable subclasses, that readWearException lets
     * ObjectInputStream resolve: the types a serialized Throwable's stack trace and
     * suppressed-exception list are made of.
     */
    private static final Set<String> EXCEPTION_FIELD_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.StackTraceElement",
            "java.util.ArrayList",
            "java.util.Collections$EmptyList",
            "java.util.Collections$UnmodifiableCollection",
            "java.util.Collections$UnmodifiableList",
            "java.util.Collections$UnmodifiableRandomAccessList"));

    public HealthConnectClient healthConnectClient;

    @Inject
    HeartRateRepository recordRepository;
    @Inject
    SettingsStore preferences;
    /**
     * The Handler is set from outside through setHandler. While it is null, handleWearData falls
     * back to a preference flag.
     */
    public static Handler messageHandler;

    /**
     * These static relays let the anonymous Runnable in handleWearData call instance methods
     * through an explicit service argument.
     */
    public static boolean checkHeartRatePermission(DataLayerListenerService dataLayerListenerService) {
        return dataLayerListenerService.hasHeartRatePermission();
    }

    public static void notifySavedData(DataLayerListenerService dataLayerListenerService, ArrayList<DataMap> successSync) {
        dataLayerListenerService.sendUpdateSuccess(successSync);
    }

    public static String getTag() {
        return TAG;
    }

    public static Handler getHandler() {
        return messageHandler;
    }

    public static void setHandler(Handler messageHandler) {
        DataLayerListenerService.messageHandler = messageHandler;
    }

    /**
     * Creates the Health Connect client if needed, then blocks the calling thread until the
     * granted permissions are returned. It is true only when that set holds write permission for
     * Health Connect's HeartRateRecord, and false on interruption or a missing grant.
     */
    public final boolean hasHeartRatePermission() {

        if (healthConnectClient == null) {
            healthConnectClient = HealthConnectClient.getOrCreate(this);
        }

        try {
            // The lambda is the suspend block: getGrantedPermissions passes the coroutine's
            // continuation straight to the Kotlin suspend call, and runBlocking returns the result
            // as Object, hence the cast.
            Set permissions = (Set) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> getGrantedPermissions((CoroutineScope) scope, (Continuation) continuation));


            // This must be Health Connect's HeartRateRecord class, not app.core.HeartRateRecord,
            // which shares the simple name.
            Object permission = HealthPermission.getWritePermission(Reflection.getOrCreateKotlinClass(androidx.health.connect.client.records.HeartRateRecord.class));

            if (permissions.contains(permission))
                return true;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }


    private Object getGrantedPermissions(CoroutineScope scope, Continuation continuation) {
        return healthConnectClient.getPermissionController().getGrantedPermissions(continuation);
    }

    private Object insertRecords(List<androidx.health.connect.client.records.HeartRateRecord> records, CoroutineScope scope, Continuation continuation) {
        return healthConnectClient.insertRecords(records, continuation);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Store heart rate records and log exceptions sent from the watch
        for (DataEvent event : dataEvents) {
            // Only TYPE_CHANGED events count, so deletions are ignored. Paths compare
            // case-insensitively, and the two path checks are separate ifs.
            if (event.getType() == DataEvent.TYPE_CHANGED && "/update".equalsIgnoreCase(event.getDataItem().getUri().getPath())) {
                DataMap dataMapItem = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                // An empty map carries no batch and is skipped.
                if (!dataMapItem.isEmpty()) {
                    handleWearData(dataMapItem);
                }
            }

                if (event.getType() == DataEvent.TYPE_CHANGED && "/EXCEPTION".equalsIgnoreCase(event.getDataItem().getUri().getPath())) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    logWearException(dataMapItem);
                }
        }
    }

    public final void logWearException(DataMapItem dataMapItem) {

        // "ex" holds a serialized Throwable. When it is missing, refused or unreadable, nothing is
        // logged.
        Throwable ex = readWearException(dataMapItem.getDataMap().getByteArray("ex"));

        if (ex != null) {
            Timber.tag(TAG).e("Received exception from Wear" + ex.getMessage() +
                    ", board: " + dataMapItem.getDataMap().getString("board") +
                    ", fingerprint: " + dataMapItem.getDataMap().getString("fingerprint") +
                    ", manufacturer: " + dataMapItem.getDataMap().getString("manufacturer") +
                    ", model: " + dataMapItem.getDataMap().getString("model") +
                    ", product: " + dataMapItem.getDataMap().getString("product") +
                    ", versionCode: " + dataMapItem.getDataMap().getString("versionCode") +
                    ", versionName: " + dataMapItem.getDataMap().getString("versionName") +
                    ", stack trace: " + Log.getStackTraceString(ex));
        }
    }

    private static Throwable readWearException(byte[] data) {
        if (data == null) return null;
        // resolveClass strips array dimensions (StackTraceElement[] becomes StackTraceElement) and
        // accepts Throwable subclasses or the listed names; anything else throws
        // InvalidClassException. That exception, any other IOException, ClassNotFoundException or
        // RuntimeException, and a top-level object that is not a Throwable all give null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> cls = super.resolveClass(desc);
                Class<?> base = cls;
                while (base.isArray()) {
                    base = base.getComponentType();
                }
                if (Throwable.class.isAssignableFrom(base) || EXCEPTION_FIELD_CLASSES.contains(base.getName())) {
                    return cls;
                }
                throw new InvalidClassException(desc.getName(), "Unexpected class in exception data");
            }
        }) {
            Object obj = in.readObject();
            return obj instanceof Throwable ? (Throwable) obj : null;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public final void sendUpdateSuccess(ArrayList<DataMap> arrItems) {

        DataClient wearableClient = Wearable.getDataClient(this);
        // The acknowledgement list holds one DataMap per accepted item, each with only the _id the
        // watch sent.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/updateSuccess");
        putDataMapRequest.getDataMap().putDataMapArrayList("DataMapList", arrItems);

        wearableClient.putDataItem(putDataMapRequest.asPutDataRequest()).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    Timber.tag(getTag()).d("Sync success");
                } else {
                    Timber.tag(getTag()).d("Sync failed");
                }
            }
        });
    }

    public final void handleWearData(DataMap dataMapItem) {

        final ArrayList<DataMap>
                dataMapList = dataMapItem.getDataMapArrayList("DataMapList");

        // Injection runs on the first call that finds either field unset, building the component
        // from the application.
        if (recordRepository == null || preferences == null) {

            DaggerAppComponent.builder().contextProvider(new ContextProvider(getApplication())).build().inject(this);
        }

        final ArrayList<DataMap>
                successSync = new ArrayList<>();
        final ArrayList<HeartRateRecord>
                records = new ArrayList<>();

        // A missing DataMapList ends the call before any threshold check or database work.
        if (dataMapList == null) return;

        // Alerts fire only for single-record batches. With a low threshold of "50" and a high of
        // "120", a lone 45 raises only the low alert and 130 only the high one; a batch of several
        // records raises none. Thresholds are stored as strings and parsed on each call, so a
        // non-numeric value throws NumberFormatException.
        if (dataMapList.size() == 1) {
            int result = dataMapList.get(0).getInt("result");

            if (result < Integer.parseInt(preferences.getLowHr())) {
                ExportHelper.showHeartRateNotification(DataLayerListenerService.this, getString(R.string.low_hr_notify_title), String.format(getString(R.string.low_hr_notify_message), result + " BPM"), true, 100, true);
            }
            if (result > Integer.parseInt(preferences.getHighHr())) {
                ExportHelper.showHeartRateNotification(DataLayerListenerService.this, getString(R.string.high_hr_notify_title), String.format(getString(R.string.high_hr_notify_message), result + " BPM"), true, 100, true);
            }
        }

        // Work runs on the shared single-thread executor, so batches are handled one after
        // another. The captured lists are touched only on that thread from here on.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < dataMapList.size(); i++) {

                    DataMap dataMap = dataMapList.get(i);
                    int result = dataMap.getInt("result");
                    String type = dataMap.getString("type");
                    String note = dataMap.getString("note");

                    long timeCreated = dataMap.getLong("time_created");
                    long timeTested = dataMap.getLong("time_tested");

                    Timber.tag(getTag()).d("received a message from wear: " + result + " " + type + " " + timeTested);

                    HeartRateRecord rec = new HeartRateRecord();
                    rec.setResult(result);
                    rec.setTimeTested(timeTested);
                    rec.setTimeCreated(timeCreated);
                    rec.setType(type);
                    rec.setNote(note);

                    // Check if record already exists
                    if (!recordRepository.exists(timeTested)) {

                        // Check if record successfully added to database before send ack to watch
                        long rowId = recordRepository.insert(rec);

                        // An insert returning -1 leaves the item out of both the acknowledgement
                        // and records, so it is not reported back as saved.
                        if (rowId != -1) {
                            DataMap successItem = new DataMap();
                            successItem.putLong("_id", dataMap.getLong("_id"));
                            successSync.add(successItem);
                            records.add(rec);
                        }
                    } else {
                        // A record already stored under the same time_tested is acknowledged again
                        // but not added to records, so it is neither exported nor announced twice.
                        Timber.tag(getTag()).d("Data has sync");

                        DataMap successItem = new DataMap();
                        successItem.putLong("_id", dataMap.getLong("_id"));
                        successSync.add(successItem);
                    }
                }

                // An acknowledgement is sent only when at least one item was saved or already
                // present.
                if (successSync.size() > 0)
                    notifySavedData(DataLayerListenerService.this, successSync);

                if (records.size() > 0) {

                    // Only newly inserted records go to Health Connect, and only when the
                    // preference is on and write permission is granted.
                    if (preferences.isGoogleFitNew()) {
                        if (!checkHeartRatePermission(DataLayerListenerService.this)) {
                            Timber.e("Could not write to Health Connect, not have permission");
                        } else {
                            writeToHealthConnect(records);
                        }
                    }

                    // With no Handler, the history-update flag is set instead. Otherwise message
                    // 111 carries the last new record's heart rate in arg1 and its timestamp in
                    // obj and in the "time" extra.
                    Handler handler = getHandler();
                    if (handler == null) {
                        preferences.setUpdateHistory(true);
                    } else {
                        Message msg = new Message();
                        msg.what = 111; //updating data list
                        msg.arg1 = records.get(records.size() - 1).getHeartRate();
                        msg.obj = records.get(records.size() - 1).getTimestamp();

                        Bundle extras = new Bundle();
                        extras.putLong("time", records.get(records.size() - 1).getTimestamp());
                        msg.setData(extras);
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Returns early when healthConnectClient is null; hasHeartRatePermission, which the caller
     * runs first, is what creates it. One Health Connect record is built per local record.
     */
    public void writeToHealthConnect(ArrayList<HeartRateRecord> records) {

        if (healthConnectClient == null) {
            Timber.e("Health Connect null");
            return;
        }


        List<androidx.health.connect.client.records.HeartRateRecord> hrList = new LinkedList<>();

        for (int i = 0; i < records.size(); i++) {

            // Each record carries its own sample only.
            List<androidx.health.connect.client.records.HeartRateRecord.Sample>
                    series = new LinkedList<>();
            HeartRateRecord hr = records.get(i);
            // Each record spans the minute ending at its timestamp, for example 600000 ms gives a
            // start of 540000. It holds one sample at the start time with hr.result.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(hr.getTimestamp()));
            long endTime = cal.getTimeInMillis();

            cal.add(Calendar.MINUTE, -1);
            long startTime = cal.getTimeInMillis();

            series.add(new androidx.health.connect.client.records.HeartRateRecord.Sample(
                    Instant.ofEpochMilli(startTime), hr.result
            ));

            hrList.add(new androidx.health.connect.client.records.HeartRateRecord(
                    Instant.ofEpochMilli(startTime),
                    null,
                    Instant.ofEpochMilli(endTime),
                    null,
                    series,
                    Metadata.EMPTY
            ));

        }

        try {
            // runBlocking holds the executor thread until the insert finishes. Only
            // InterruptedException is caught here, so other failures propagate out of the
            // Runnable.
            InsertRecordsResponse response =
                    (InsertRecordsResponse) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                            insertRecords(hrList, (CoroutineScope) scope, (Continuation) continuation));

            Timber.d("Data written of type Heart Rate, id: %s", response.getRecordIdsList().get(0));

            // Success is judged by whether any record ids came back.
            if (response.getRecordIdsList().size() > 0) {
                Timber.i("Data insert to Health Connect was successful!");
            } else {
                Timber.e("Failed saving to Health Connect");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        // The peer's id and display name are only logged.
        String id = peer.getId();
        String name = peer.getDisplayName();

        Timber.tag(TAG).d("Connected peer name & ID: " + name + "|" + id);
    }
}
