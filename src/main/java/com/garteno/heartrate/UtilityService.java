package com.garteno.heartrate;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.core.ExportHelper;
import common.DatabaseHelper;
import common.DependencyHolder;
import common.HeartRateDataSource;
import common.HeartRateRecord;
import common.Settings;

public class UtilityService extends IntentService {

    public static final String TAG = UtilityService.class.getSimpleName();

    /**
     * Records reach the service through these statics, not intent extras. A sent record is also
     * kept under the key its intent carries, so each intent handles its own record.
     */
    public static HeartRateRecord pendingResult;
    public static List<HeartRateRecord> pendingResults;

    private static final Map<Long, HeartRateRecord> pendingSends = Collections.synchronizedMap(new HashMap<Long, HeartRateRecord>());
    private static final AtomicLong nextSendKey = new AtomicLong();

    // Started intents and in-flight sends not yet finished.
    private static final AtomicInteger outstandingWork = new AtomicInteger();

    // Notify flag of the send request being handled.
    private boolean requestNotify;

    public final int    notificationId = 1103;

    /**
     * Set by sendResultToPhone to the latest flag. Each request also carries its own flag, which
     * decides whether its failed send falls back to a local notification.
     */
    public static boolean showNotification = false;

    public UtilityService() {
        super(TAG);
    }

    // Send an intent to this service to sync HR results which were measured before connection to phone
    public static void startSyncService(Context context) {

        // Check to make sure there are actually pending results to be sent
        HeartRateDataSource db = new HeartRateDataSource(context, DatabaseHelper.getInstance(context));
        final Intent syncIntent = new Intent(context, UtilityService.class);
        syncIntent.setAction("sync_result_to_phone");
        // Records are loaded here, before the service starts, and an empty list starts nothing.
        pendingResults = db.getPendingRecords();

        if (pendingResults.size() > 0) {
            // API 26+ needs startForegroundService, and onCreate calls startForeground to match.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(syncIntent);
            }
            else {
                context.startService(syncIntent);
            }
        }
    }


    // Send an intent to this service to sync heart rate measurement data to phone
    public static void sendResultToPhone(Context context, final HeartRateRecord result, boolean notify) {

        final Intent heartRateResultIntent = new Intent(context, UtilityService.class);
        heartRateResultIntent.setAction("send_result_to_phone");
        // Each call replaces the previous record.
        pendingResult = result;
        showNotification = notify;
        long key = nextSendKey.incrementAndGet();
        pendingSends.put(key, result);
        heartRateResultIntent.putExtra("send_key", key);
        heartRateResultIntent.putExtra("notify", notify);


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(heartRateResultIntent);
        }
        else {
            context.startService(heartRateResultIntent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        DependencyHolder.init(this);

        // For API 26+, notifications must be used and channel should be created once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "Background Service";
            String channelDescription = "Background Service";
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Background Service")
                    .setOngoing(true)
                    .setLocalOnly(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
            // Required within a short time after startForegroundService on API 26+.
            startForeground(notificationId, notification);
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        outstandingWork.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {

        // With a null intent or an unknown action, nothing matches and nothing is sent.
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        boolean workStarted = false;

        // Send latest measure result to phone
        if ("send_result_to_phone".equals(action)) {
            HeartRateRecord record = intent.hasExtra("send_key") ? pendingSends.remove(intent.getLongExtra("send_key", 0L)) : pendingResult;
            requestNotify = intent.getBooleanExtra("notify", showNotification);
            workStarted = record != null;
            sendResult(record);

        }


        // Send all pending measure result to phone
        else if ("sync_result_to_phone".equals(action)) {
            List<HeartRateRecord> records = pendingResults;
            workStarted = records.size() > 0;
            syncResults(records);


        }

        if (!workStarted) {
            outstandingWork.decrementAndGet();
        }

    }



    // Process updating of synced results stored on the watch
    public final void syncResults(final List<HeartRateRecord> pendingHrRecs) {

        // With an empty list, nothing is sent and finishWork is not called.
        if (pendingHrRecs.size() > 0) {

            // Send object to device (phone app)
            final DataClient dataClient = Wearable.getDataClient(this);

            // Create data map and values
            ArrayList<DataMap> values = new ArrayList<>();
            for (int i = 0; i < pendingHrRecs.size(); i++) {

                HeartRateRecord pendingHrRec = pendingHrRecs.get(i);

                DataMap map = new DataMap();
                // Same keys as sendResult, plus sync.
                map.putLong("_id", pendingHrRec.getId());
                map.putInt("result", pendingHrRec.getResult());
                map.putString("type", pendingHrRec.getType());
                map.putLong("time_tested", pendingHrRec.getTimeTested());
                map.putLong("time_created", pendingHrRec.getTimeCreated());
                map.putString("note", pendingHrRec.getNote());
                map.putInt("sync", pendingHrRec.getSync());

                values.add(map);
            }

            // Transmit all values to phone app via data map method
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/update");
            // All records go in one "DataMapList" entry under "/update", the same path and key
            // that sendResult uses.
            putDataMapRequest.getDataMap().putDataMapArrayList("DataMapList", values);

            dataClient.putDataItem(putDataMapRequest.asPutDataRequest()).addOnCompleteListener(new OnCompleteListener<DataItem>() {
                @Override
                public void onComplete(@NonNull Task<DataItem> task) {
                    // Runs whether or not the put succeeded.
                    finishWork();
                }
            });
        }
    }

    // Process sending of new results recorded on the watch
    public final void sendResult(final HeartRateRecord pendingHrRec) {

        // Send object to device (phone app)
        DataClient dataClient = Wearable.getDataClient(this);
        final boolean notify = requestNotify;

        // With a null record, nothing is sent and finishWork is not called.
        if (pendingHrRec != null) {

            // Create data map
            DataMap map = new DataMap();
            map.putLong("_id", pendingHrRec.getId());
            map.putInt("result", pendingHrRec.getResult());
            map.putString("type", pendingHrRec.getType());
            map.putLong("time_created", pendingHrRec.getTimeCreated());
            map.putLong("time_tested", pendingHrRec.getTimeTested());
            map.putString("note", pendingHrRec.getNote());

            // A single record is still wrapped in a list, so the payload has the same shape as in
            // syncResults.
            ArrayList<DataMap> values = new ArrayList<>();
            values.add(map);

            // Transmit value to phone app via data map method
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/update");
            putDataMapRequest.getDataMap().putDataMapArrayList("DataMapList", values);

            dataClient.putDataItem(putDataMapRequest.asPutDataRequest()).addOnCompleteListener(new OnCompleteListener<DataItem>() {
                @Override
                public void onComplete(@NonNull Task<DataItem> task) {
                    // A local range notification appears only when the send failed and notify was
                    // requested.
                    if (!task.isSuccessful()) {
                        // Sending failed, notify locally instead
                        if (notify) forwardNotifyHeartRate(UtilityService.this, pendingHrRec.getResult());
                    }
                    finishWork();
                }
            });
        }
    }

    public void finishWork() {

        // Other queued or in-flight work still needs the service and its dependencies.
        if (outstandingWork.decrementAndGet() > 0) {
            return;
        }

        // Release the dependencies.
        DependencyHolder.release();

        // Matches the API 26+ startForeground in onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            stopForeground(true);
        }
        stopSelf();
    }

    // Show different notification depending upon measurement value
    public final void notifyHeartRateRange(int hr) {

        // Reloaded so the limits reflect current settings.
        Settings.load(this);

        // For low HR
        if (hr<Settings.lowHeartRateLimit) {
            // A value equal to a limit triggers nothing. Both checks are independent, so a low
            // limit above the high limit can show both.
            ExportHelper.showHeartRateNotification(this, getString(R.string.low_hr_notify_title), String.format(getString(R.string.low_hr_notify_message), hr + " BPM"), true, 100, false);
        }

        // For high HR
        if (hr>Settings.highHeartRateLimit) {
            ExportHelper.showHeartRateNotification(this, getString(R.string.high_hr_notify_title), String.format(getString(R.string.high_hr_notify_message), hr + " BPM"), true, 100, false);
        }
    }

    public static void forwardNotifyHeartRate(UtilityService utilityService, int heartRate) {
        utilityService.notifyHeartRateRange(heartRate);
    }
}
