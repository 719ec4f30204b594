/*
 * Receives wearable data events and handles changed items at path /update, reading result, type,
 * note and time_tested from their map. Every such item is first logged through HeartRateLogger. If
 * an activity has registered a Handler, the values go to it as message 111. Otherwise a fitness
 * client is built once per service instance and connected in a blocking call, and a single
 * heart-rate point covering the hour before the measurement is inserted into history. The static
 * handler and lastResult are shared by all instances; setHandler replays lastResult to a newly set
 * handler.
 */
package com.garteno.heartrateplus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.Application;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import shared.ApiClient;
import shared.AppSettings;
import shared.FitConnectionCallbacks;
import shared.FitConnectionFailedListener;
import shared.FitInsertCallback;
import shared.FitnessApis;
import shared.GoogleApiHelper;
import shared.HeartRateLogger;
import shared.WearDataEvent;
import shared.WearDataEventBuffer;
import shared.WearDataItem;
import shared.WearDataMap;
import shared.WearDataMapItem;
import shared.WearableEventService;

public class DataLayerListenerService extends WearableEventService {

    /**
     * Static so that an activity can register it through setHandler and every service instance
     * sees it; while it is null, results go to the fitness history instead.
     */
    private static Handler handler = null;
    /**
     * Kept across instances so that a handler registered later still receives the latest result.
     */
    private static int lastResult = 0;
    private ApiClient client;
    private long lastTime = 0;

    public static Handler getHandler() { return handler; }
    public static ApiClient getClient(DataLayerListenerService service) { return service.client; }

    /**
     * Sends lastResult as the what of an empty message, so the receiver reads the value directly:
     * a result of 72 arrives as what 72, and before any data has arrived it is 0.
     */
    public static void setHandler(Handler handler) {
        DataLayerListenerService.handler = handler;
        if (handler!=null) {
            handler.sendEmptyMessage(lastResult);
        }
    }

    @Override
    public final void onDataChanged(final WearDataEventBuffer dataEvents) {

        for (WearDataEvent event : dataEvents) {
            final int eventType = event.getType();

            // 1: data item changed
            if (eventType == 1) {
                final WearDataItem dataItem = event.getDataItem();

                // Throwing here stops processing of the remaining events in the buffer.
                if (dataItem == null) {
                    throw new IllegalStateException(
                        "provided dataItem is null");
                }

                final WearDataMap data = new WearDataMapItem(dataItem).dataMap;
                // Only non-empty maps whose item path equals /update, ignoring case, are handled;
                // every other path is skipped.
                if (data!=null && !data.map.isEmpty() && "/update".equalsIgnoreCase(
                    event.getDataItem().getUri().getPath())) {
                    lastResult = data.getInt("result");
                    String type=data.getString("type");
                    String note=data.getString("note");
                    lastTime = data.getLong("time_tested");

                    // Logging happens before the handler or fitness branch, so the entry is stored
                    // whatever path follows.
                    HeartRateLogger logger = new HeartRateLogger(this);
                    logger.log(System.currentTimeMillis(), lastTime, type, lastResult, note, null);

                    AppSettings.load(this);

                    final Handler h = DataLayerListenerService.handler;
                    if (h==null) {
                        AppSettings.setFitPending(true);

                        if (AppSettings.fitPending) {
                            // connect with google fit server in background
                            if (client == null) {
                                // Built only when no client exists yet, then reused for later
                                // events on this instance. It requests the sensors and history
                                // APIs plus the fitness body write scope.
                                GoogleApiHelper.ClientBuilder clientBuilder = new GoogleApiHelper.ClientBuilder(this)
                                .addApi(FitnessApis.SENSORS_API).addApi(FitnessApis.HISTORY_API);
                                clientBuilder.scopes.add(new Scope("https://www.googleapis.com/auth/fitness.body.write"));
                                clientBuilder.callbacks.add(new FitConnectionCallbacks(this));
                                clientBuilder.failedListeners.add(new FitConnectionFailedListener(this));
                                client = clientBuilder.build();
                            }

                            // Blocks this callback until the connection attempt ends. The upload
                            // runs only when result.ॱ is 0 and the client reports it is connected.
                            ConnectionResult result = client.blockingConnect(TimeUnit.SECONDS);
                            if (result.ॱ == 0 && client.isConnected()) {
                                Date d = new Date(lastTime);
                                int v = lastResult;

                                // one hour ending at the measurement time
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(d);
                                long endTime = cal.getTimeInMillis();
                                // Example: a time_tested of 10:00 gives a start of 09:00 and an
                                // end of 10:00.
                                cal.add(Calendar.HOUR_OF_DAY, -1);
                                long startTime = cal.getTimeInMillis();

                                DataSource.Builder dataSourceBuilder = new DataSource.Builder();
                                dataSourceBuilder.ˎ = Application.ॱ(getApplicationInfo().packageName);
                                dataSourceBuilder.ˋ = DataType.ˏ;
                                dataSourceBuilder.ˏ = "Heart Rate Plus";
                                dataSourceBuilder.ॱ = 0;

                                DataSet dataSet = DataSet.create(dataSourceBuilder.build());
                                DataPoint heartRateData = DataPoint.create(dataSet.ॱ);

                                TimeUnit unit = TimeUnit.MILLISECONDS;
                                // Both times are converted from milliseconds to nanoseconds before
                                // they are stored on the point.
                                heartRateData.ˊ = unit.toNanos(startTime);
                                heartRateData.ˋ = unit.toNanos(endTime);

                                // The point carries the integer result v and is the only entry in
                                // the data set.
                                dataSet.add(heartRateData.ॱ(v));

                                // Then, invoke the History API to insert the data.
                                if (client != null)
                                    FitnessApis.HistoryApi.insertData(client, dataSet).setResultCallback(new FitInsertCallback(this));
                            } else {
                                // error code placed in an unused array
                                (new Object[1])[0] = result.ॱ;
                            }
                        }
                    }
                    else {
                        // Message 111 carries the result in arg1 and the measurement time twice:
                        // as a boxed Long in obj and under key time in the bundle.
                        Message m = new Message();
                        m.what = 111;
                        m.arg1 = lastResult;
                        m.obj = lastTime;

                        Bundle bundle = new Bundle();
                        bundle.putLong("time", lastTime);
                        m.setData(bundle);

                        h.sendMessage(m);
                    }
                }
            }
        }
    }

}
