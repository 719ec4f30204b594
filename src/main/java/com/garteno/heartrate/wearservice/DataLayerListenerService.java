/*
 * Receives data-layer items from the watch. An "/update" item carries a list of heart-rate
 * readings. Each reading whose test time is not already stored is inserted, acknowledged back by
 * _id under "/updateSuccess", optionally written to Google Fit, and the last stored one is passed
 * to the static handler, or needsRefresh is set when there is none. A batch of exactly one reading
 * also raises a low or high notification against the thresholds in preferences. An "/EXCEPTION"
 * item is deserialized from its "ex" bytes.
 */
package com.garteno.heartrate.wearservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garteno.heartrate.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import shared.AppPreferences;
import shared.ApplicationModule;
import shared.CompletionListener;
import shared.DaggerServiceComponent;
import shared.DataMapRequest;
import shared.DataPutRequest;
import shared.FitnessAccessOptions;
import shared.FitnessClients;
import shared.FitnessDataSource;
import shared.HeartRateReading;
import shared.Injected;
import shared.ReadingRepository;
import shared.ResultTask;
import shared.Utils;
import shared.WearDataClient;
import shared.WearDataEvent;
import shared.WearDataEventBuffer;
import shared.WearDataItem;
import shared.WearDataMap;
import shared.WearDataMapItem;
import shared.WearListenerService;
import shared.WearNode;
import shared.WearableApi;

public class DataLayerListenerService extends WearListenerService {
    @Injected
    public AppPreferences preferences;
    @Injected
    public ReadingRepository repository;

    public static final String TAG = com.garteno.heartrate.wearservice.DataLayerListenerService.class.getSimpleName();
    /**
     * Static, so it is shared with whatever component calls setHandler. When it is null,
     * processMeasurements sets the needsRefresh preference instead of sending a message.
     */
    public static Handler handler;

    public static void setHandler(Handler serviceHandler) {
        handler = serviceHandler;
    }

    /**
     * Checks the last signed-in Google account for access to the heart-rate BPM data type.
     * saveToGoogleFit runs only when this returns true and sync is enabled.
     */
    public final boolean hasFitPermissions() {
        FitnessAccessOptions fitnessOptions = FitnessAccessOptions.builder()
                .addDataType(DataType.TYPE_HEART_RATE_BPM, 1)
                .build();

        return GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), fitnessOptions);
    }

    public final void logWearException(WearDataMapItem dataEvent) {
        WearDataMap map = dataEvent.getDataMap();
        // The "ex" bytes are deserialized into a Throwable; a null result skips the message
        // building.
        Throwable ex = (Throwable)Utils.deserialize(map.getByteArray("ex"));

        if (ex != null) {
            new StringBuilder().append("Received exception from Wear")
                    .append(ex.getMessage())
                    .append(", board: ")
                    .append(map.getString("board"))
                    .append(", fingerprint: ")
                    .append(map.getString("fingerprint"))
                    .append(", manufacturer: ")
                    .append(map.getString("manufacturer"))
                    .append(", model: ")
                    .append(map.getString("model"))
                    .append(", product: ")
                    .append(map.getString("product"))
                    .append(", versionCode: ")
                    .append(map.getString("versionCode"))
                    .append(", versionName: ")
                    .append(map.getString("versionName"))
                    .append(", stack trace: ")
                    .append(Log.getStackTraceString(ex));
        }
    }

    /**
     * Wraps the list of single-key _id maps under "/updateSuccess". The completion listener only
     * reads the tag, so the outcome has no effect.
     */
    public final void sendUpdateSuccess(ArrayList<WearDataMap> DataMapList) {
        WearDataClient wearClient = WearableApi.getDataClient(this);

        DataMapRequest dataMapRequest = DataMapRequest.create("/updateSuccess");
        dataMapRequest.getDataMap().putDataMapArrayList("DataMapList", DataMapList);
        DataPutRequest request = dataMapRequest.asPutDataRequest();

        wearClient.putDataItem(request)
                .addOnCompleteListener(new CompletionListener<WearDataItem>() {
                    @Override
                    public void onComplete(ResultTask<WearDataItem> task) {
                        if (task.isSuccessful()) {
                            getTag();
                        } else {
                            getTag();
                        }
                    }
                });
    }

    public final void processMeasurements(WearDataMap dataMap) {
        // Injects on first use; later calls reuse the same repository and preferences.
        if (repository == null || preferences == null) {
            DaggerServiceComponent.builder()
                    .applicationModule(new ApplicationModule(getApplication()))
                    .build()
                    .inject(this);
        }

        ArrayList<WearDataMap> DataMapList = dataMap.getDataMapArrayList("DataMapList");
        ArrayList<WearDataMap> SuccessList = new ArrayList<>();
        ArrayList<HeartRateReading> readingList = new ArrayList<>();

        // A null list stops here. An empty list passes through, and the loop and the later steps
        // then do nothing.
        if (DataMapList == null) {
            return;
        } else if (DataMapList.size() == 1) {
            int result = DataMapList.get(0).getInt("result");
            int low = Integer.parseInt(preferences.getLowHeartRateThreshold());
            int high = Integer.parseInt(preferences.getHighHeartRateThreshold());

            String title = "";
            if (result < low) {
                title = getString(R.string.low_hr_notify_title);
                String message = String.format(getString(R.string.low_hr_notify_message), result + " BPM");
                Utils.showNotification(this, title, message, true, 100, true);
            }

            if (result > high) {
                title = getString(R.string.high_hr_notify_title);
                String message = String.format(getString(R.string.high_hr_notify_message), result + " BPM");
                // Both alerts use notification id 100, so a later alert replaces an earlier one.
                Utils.showNotification(this, title, message, true, 100, true);
            }
        }

        for (int i = 0; i < DataMapList.size(); i++) {
            WearDataMap item = DataMapList.get(i);

            int result = item.getInt("result");
            String type = item.getString("type");
            String note = item.getString("note");
            long readingTime = item.getLong("time_tested");

            new StringBuilder().append("received a message from wear: ")
                    .append(result)
                    .append(" ")
                    .append(type)
                    .append(" ")
                    .append(readingTime);

            HeartRateReading reading = new HeartRateReading();
            reading.setResult(result);
            reading.setTimeTested(readingTime);
            reading.setTimeCreated(item.getLong("time_created"));
            reading.setType(type);
            reading.setNote(note);

            // store only readings not yet saved; acknowledge each stored one back to the watch
            if (!repository.existsByTimeTested(readingTime)) {
                if (repository.insert(reading) != -1) {
                    WearDataMap ritem = new WearDataMap();
                    ritem.putLong("_id", item.getLong("_id"));
                    SuccessList.add(ritem);
                    readingList.add(reading);
                }
            }
        }

        if (SuccessList.size() > 0) {
            sendUpdateSuccess(SuccessList);
        }

        if (readingList.size() > 0) {
            if (preferences.isGoogleFitSyncEnabled() && hasFitPermissions()) {
                saveToGoogleFit(readingList);
            }

            // The static field is read once into a local, so a concurrent setHandler call cannot
            // change it between the null check and sendMessage.
            final Handler h = handler;
            if (h == null) {
                preferences.setNeedsRefresh(true);
            } else {
                Message msg = new Message();
                // Uses what 111. arg1 holds the result of the last stored reading in list order,
                // not necessarily the latest time, and both obj and the "time" extra carry its
                // test time.
                msg.what = 111;
                msg.arg1 = readingList.get(readingList.size() - 1).getResult();
                msg.obj = readingList.get(readingList.size() - 1).getTimeTested();

                Bundle b = new Bundle();
                b.putLong("time", readingList.get(readingList.size() -1).getTimeTested());
                msg.setData(b);

                h.sendMessage(msg);
            }
        }
    }

    /**
     * Sends all readings as one data set. Each reading becomes a data point spanning the hour that
     * ends at its test time, computed in the local calendar; for example, a reading at 10:30
     * covers 09:30 to 10:30.
     */
    public void saveToGoogleFit(ArrayList<HeartRateReading> readingList) {
        FitnessDataSource dataSource = new FitnessDataSource.Builder()
                .setAppPackageName(getApplicationInfo().packageName)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setType(0)
                .build();

        DataSet.Builder builder = DataSet.builder(dataSource);

        for (int i = 0; i < readingList.size(); i++) {
            HeartRateReading reading = readingList.get(i);

            Calendar calendar = Calendar.getInstance();
            java.util.Date now = new java.util.Date(reading.getTimeTested());
            calendar.setTime(now);
            long endTime = calendar.getTimeInMillis();

            calendar.add(Calendar.HOUR_OF_DAY, -1);
            long startTime = calendar.getTimeInMillis();

            DataPoint.Builder dataBuilder = DataPoint.builder(dataSource);
            dataBuilder.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
            dataBuilder.ˊ(reading.getResult());

            DataPoint dataPoint = dataBuilder.build();
            builder.add(dataPoint);
        }

        // Inserted under the last signed-in account; the completion listener does not act on the
        // result.
        FitnessClients.getHistoryClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .insertData(builder.build())
                .addOnCompleteListener(
                        new CompletionListener<Void>() {
                            @Override
                            public void onComplete(ResultTask<Void> task) {
                                if (task.isSuccessful()) {
                                    com.garteno.heartrate.wearservice.DataLayerListenerService.getTag();
                                } else {
                                    com.garteno.heartrate.wearservice.DataLayerListenerService.getTag();
                                    task.getException();
                                }
                            }
                        }
                );
    }

    @Override
    public void onDataChanged(WearDataEventBuffer dataEvents) {
        // Only events whose type is 1 are handled. Paths are matched without regard to case, and
        // an empty "/update" map is skipped.
        for (final WearDataEvent event : dataEvents) {
            if (event.getType() == 1) {
                if ("/update".equalsIgnoreCase(event.getDataItem().getUri().getPath())) {
                    WearDataItem item = event.getDataItem();
                    WearDataMap dataMap = WearDataMapItem.fromDataItem(item).getDataMap();
                    if (!dataMap.isEmpty()) {
                        processMeasurements(dataMap);
                    }
                }
            }

            if (event.getType() == 1) {
                if ("/EXCEPTION".equalsIgnoreCase(event.getDataItem().getUri().getPath())) {
                    logWearException(WearDataMapItem.fromDataItem(event.getDataItem()));
                }
            }
        }
    }

    @Override
    public void onPeerConnected(WearNode peer) {
        super.onPeerConnected(peer);
        String id = peer.getId();
        String name = peer.getDisplayName();

        new StringBuilder().append("Connected peer name & ID: ")
                .append(name)
                .append("|")
                .append(id);
    }

    public static String getTag() {
        return TAG;
    }
}
