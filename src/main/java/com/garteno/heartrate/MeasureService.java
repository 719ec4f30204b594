/*
 * Measures heart rate from the watch sensor for each request, then reports or stores the result.
 * onHandleIntent checks the BODY_SENSORS permission and the charging state. startMeasuring then
 * arms the countdown timer and registers the sensor, and the worker thread blocks in awaitMeasure
 * until stopMeasuring releases the latch. Readings pass from onSensorChanged into
 * onHeartRateReading, which counts accurate readings and keeps lastHeartRate, while timer ticks
 * report progress and end the measure through saveResult or stopMeasuring. Live progress goes to
 * connected nodes only for "/measureNowLive" requests; other requests hand the saved record to
 * UtilityService.
 */
package com.garteno.heartrate;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import common.DatabaseHelper;
import common.DebugFlags;
import common.DependencyHolder;
import common.HeartRateDataSource;
import common.HeartRateRecord;
import common.Settings;

/*
 * This service measures the heart rate and returns the measuring result to the phone app.
 */

public class MeasureService extends IntentService implements SensorEventListener {

    public static final String TAG                 = MeasureService.class.getSimpleName();

    public SensorManager       sensorManager       = null;
    /**
     * Starts low until onAccuracyChanged reports the sensor's status; each reading is judged
     * against the latest value held here.
     */
    public int                 sensorAccuracy      = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    public boolean             sensorRegistered    = false;

    /**
     * Counts readings whose accuracy is at least Settings.minAccuracy and whose value is 28 or
     * more; startMeasuring and cancelMeasure reset it to 0.
     */
    public int                 validReadingCount   = 0;
    /**
     * Cleared once a second accurate reading arrives; nothing here sets it back to true.
     */
    public boolean             reliable            = true;
    /**
     * -1 means no accepted reading; saveResult stores only values of 28 or more and resets this to
     * -1 afterwards.
     */
    public int                 lastHeartRate       = -1;

    /**
     * Id of the foreground notification posted in onCreate.
     */
    public final int           notificationId      = 1101;

    // Variable to use for timeout which stops measure after measureTimeout in ms
    public static int           measureTimeout      = 25*1000;

    /**
     * Decides how results leave the service: "/measureNowLive" in any letter case gets live node
     * messages, and any other value gets the saved record passed to UtilityService.
     */
    public String              requestType         = "";

    // Released by stopMeasuring so onHandleIntent waits until the measure has ended.
    private volatile CountDownLatch measureDone    = null;

    // Setup countdown timer to get real time heart rate reading
    public CountDownTimer measureTimer = new CountDownTimer(measureTimeout, 1000) {

        // Runs only if the timer was not cancelled before measureTimeout ran out. The timeout is
        // read when this field is built, so changing measureTimeout later affects only later
        // instances. With at least one accurate reading the last kept value is saved; with none, a
        // live requester gets a time_out message and the measure ends unsaved.
        @Override
        public void onFinish() {

            // In test mode the timeout saves the fixed value from failMeasure instead of the
            // sensor readings.
            if (DebugFlags.testMode) {
                failMeasure();
            }
            else {
                // cancelMeasure comes first so the timer cannot fire again while saveResult stops
                // the service.
                if (validReadingCount>=1) {
                    cancelMeasure();
                    saveResult();
                }
                else {
                    sendLiveResult(0,0, 0, false, true);
                    cancelMeasure();
                    stopMeasuring();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.e(TAG, millisUntilFinished+"");
            // True once 20 s or less remain, so progress is shown only in this last stretch and
            // only after an accurate reading.
            if ((millisUntilFinished-10*1000)<=10*1000) {
                // Calculate percentage
                if (validReadingCount>=1) {
                    // Maps time left to a percent in steps of 10: at 20000 ms it is 110 - 10*10 =
                    // 10, at 15000 ms 110 - 5*10 = 60, and at 11000 ms 110 - 1*10 = 100. Rounding
                    // absorbs the few ms by which a tick arrives late.
                    int percent = 110 - Math.round((millisUntilFinished - 10 * 1000.0f) / 1000.0f) * 10;
                    if ((percent%10)==0) Log.e(TAG, percent + "");
                    Log.d(TAG, "percent " + percent);
                    sendLiveResult(lastHeartRate, percent, 0, false, false);
                    // Ends early at 100 percent, but only with two accurate readings; with just
                    // one, ticks continue until onFinish saves.
                    if ((percent >= 100) && (validReadingCount >= 2)) {
                        cancelMeasure();
                        saveResult();
                    }
                }
            }

            // On the last tick with no accurate reading, the measure ends here with the same steps
            // instead of waiting for onFinish.
            if ((millisUntilFinished<=1000)&&(validReadingCount<1)) {
                if (DebugFlags.testMode) {
                    failMeasure();
                }
                else {
                    sendLiveResult(0, 0, 0, false, true);
                    cancelMeasure();
                    stopMeasuring();
                }
            }
        }
    };

    public MeasureService() {
        super(TAG);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "Sensor Accuracy: " + accuracy);
        sensorAccuracy = accuracy;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Dependencies are set up before anything else and released again in stopMeasuring.
        initDependencies();

        // For API 26+, notifications must be used and channel should be created once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a service started as a foreground service must call startForeground soon.
            // This posts a minimal, silent notification that is hidden on the lock screen, on a
            // channel created only when it does not exist yet.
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
            startForeground(notificationId, notification);
        }

        // Loads settings such as minAccuracy before any reading is judged.
        Settings.load(this);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // A null intent gives an empty type, so no live messages are sent for that run.
        if (intent != null) {
            requestType = intent.getStringExtra("type");
        }
        else
        {
            requestType = "";
        }
        // See whether heart rate measurement is allowed
        if (ContextCompat.checkSelfPermission(MeasureService.this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED) {

            // In test mode, with the app inactive, the charging check is skipped.
            if ((DebugFlags.testMode) && (!MyApplication.isActive())) {
                startMeasuring();
                dismissNotification();
                // Blocks until stopMeasuring counts the latch down, so onHandleIntent does not
                // return while the timer and the sensor still run.
                awaitMeasure();
            }
            else {
                // Measures only when the watch is unplugged and the app is not active.
                if (isOnBattery()) {

                    startMeasuring();
                    dismissNotification();
                    awaitMeasure();
                }
                else
                {
                    // failed=1 tells a live requester that the measure was refused because of
                    // charging or an active app.
                    sendLiveResult(0, 0, 1, false, false);
                    stopMeasuring();
                }
            }
        }
        else {
            // failed=2 tells a live requester that the sensor permission is missing.
            sendLiveResult(0, 0, 2, false, false);
            stopMeasuring();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {

            // The heart rate comes in values[0]; rounding turns 72.6 into 73.
            int heartRate = Math.round(event.values[0]);

            Log.d(TAG,"sending new value to listener: HR: " + heartRate + " ACC: " + sensorAccuracy);

            onHeartRateReading(heartRate, sensorAccuracy);
        }
    }

    public final void unregisterSensor() {
        // The null check makes repeated calls do nothing, since stopMeasuring can be reached from
        // several paths.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            sensorRegistered = false;
        }
    }

    /**
     * Flattens the Bundle to Parcel bytes for the message payload; those bytes can be read back
     * only through Parcel.unmarshall.
     */
    public byte[] marshallBundle(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }


    // Check to see whether the battery is charging
    public final boolean isOnBattery() {

        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // How are we charging?
        int chargePlug = 0;
        if (intent != null) {
            // A missing extra gives -1 and a null intent leaves 0; neither matches a plug type, so
            // the watch counts as unplugged.
            chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
        boolean wirelessCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        // True only when unplugged and the app is not active; for example, AC charging gives false
        // even while the app is inactive.
        return !((usbCharge || acCharge || wirelessCharge) || MyApplication.isActive());
    }

    public final void dismissNotification() {

        // Dismiss the notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notification id 2 locally, then asks the service behind the DISMISS action to
        // clear id 4.
        mNotificationManager.cancel(2);

        Intent dismissIntent = new Intent("com.garteno.heartrate.synchronizednotifications.DISMISS");
        dismissIntent.putExtra("notification-id", 4);
        // A service intent must name its package (API 21+), or sending it throws.
        dismissIntent.setPackage(getPackageName());
        // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent that already
        // exists.
        PendingIntent pendingDismissIntent = PendingIntent.getService(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingDismissIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public final void stopMeasuring() {

        // The sensor goes first, then the timer, so no reading or tick arrives while the service
        // shuts down.
        unregisterSensor();
        if (measureTimer != null) measureTimer.cancel();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            stopForeground(true);
        }

        releaseDependencies();
        stopSelf();
        // Counted down last, after cleanup, which lets onHandleIntent return. The field is read
        // into a local because startMeasuring replaces it.
        CountDownLatch done = measureDone;
        if (done != null) done.countDown();
    }

    // Receive heart rate reading values and keep the last reading taken
    // after an accurate reading was counted.
    public void onHeartRateReading(int heartRate, int accuracy) {

        // Store measure values count for future processing
        if ((accuracy >= Settings.minAccuracy) && (heartRate >= 28)) validReadingCount++;

        // A second accurate reading clears reliable; readings of 28 or more before that are only
        // logged.
        if ((validReadingCount >= 2) && heartRate >= 28) {
            reliable = false;
        }
        else if ((heartRate>=28)&&((validReadingCount>=1)&&(reliable))) {
            Log.e(TAG, heartRate + "");
        }
        else
        {
            Log.e(TAG, heartRate + "");
        }


        // Storing needs a count of at least 1, not an accurate current reading. For example,
        // readings of 70 at low accuracy, 72 at high and 75 at low leave the count at 1 and
        // lastHeartRate at 75.
        if ((validReadingCount >= 1) && (heartRate >= 28)) {

            lastHeartRate = heartRate;
        }
    }

    public final void cancelMeasure()
    {
        try {
            // Cancelling the timer stops any further onTick or onFinish; lastHeartRate is left for
            // saveResult to use.
            validReadingCount = 0;
            measureTimer.cancel();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



    // Send reading updates out to the connected nodes
    public final void sendLiveResult(int heartRate, int percent, int failed, boolean finish, boolean timeOut) {

        // Only live requests get messages; the type is compared ignoring case.
        if (!"/measureNowLive".equalsIgnoreCase(requestType)) return;

        // Send message to phone
        final Bundle bundle = new Bundle();
        bundle.putBoolean("finish", finish);
        bundle.putInt("heart_rate", heartRate);
        bundle.putInt("percent", percent);
        bundle.putBoolean("time_out", timeOut);
        bundle.putInt("failed", failed);

        final NodeClient connectClient = Wearable.getNodeClient(this);
        final MessageClient messageClient = Wearable.getMessageClient(this);

        // The node lookup is asynchronous. Each connected node then gets its own thread, because
        // Tasks.await must not run on the main thread, where this listener is called.
        connectClient.getConnectedNodes().addOnCompleteListener(new OnCompleteListener<List<Node>>() {
            @Override
            public void onComplete(@NonNull Task<List<Node>> task) {
                if (task.isSuccessful()) {
                    List<Node> result = task.getResult();
                    if (result.size()>0) {
                        for (final Node node : result) {

                            new Thread(new Runnable() {
                                public void run() {

                                    // Every node gets the same bundle on path "/measureLive"; a
                                    // failed send is only logged.
                                    Task<Integer> messageResult = messageClient.sendMessage(node.getId(), "/measureLive", marshallBundle(bundle));
                                    try
                                    {
                                        Tasks.await(messageResult);
                                        if (!messageResult.isSuccessful()) {
                                            Log.e(TAG,"Request Open wear app failed to send message to watch: " + messageResult.getException());
                                        }
                                    }
                                    catch (ExecutionException | InterruptedException e) {
                                        e.printStackTrace();
                                        Log.e(TAG,"Failed to send live measure message to phone: " + e.getMessage());
                                    }
                                }
                            }).start();
                        }
                    }
                }
                else
                {
                    Log.e(TAG,"Failed live measure message: " + task.getException());
                }
            }
        });
    }




    // Save the last accepted reading and send it on.
    public void saveResult() {

        // Settings are refreshed before the last heart rate is written to them.
        Settings.refresh();

        if (lastHeartRate >= 28) {
            Settings.saveLastHeartRate(lastHeartRate, System.currentTimeMillis());
            HeartRateDataSource db = new HeartRateDataSource(this, DatabaseHelper.getInstance(this));

            HeartRateRecord hrRec = new HeartRateRecord();
            hrRec.setId(-1L);
            hrRec.setResult(lastHeartRate);
            hrRec.setTimeTested(System.currentTimeMillis());
            hrRec.setTimeCreated(System.currentTimeMillis());
            hrRec.setNote(getString(R.string.default_wear_note));
            hrRec.setType("heartrate");
            // Live results are marked sync=1; other records leave sync unset here and are passed
            // to UtilityService below.
            if ("/measureNowLive".equalsIgnoreCase(requestType)) hrRec.setSync(1);
            long row_id = db.insert(hrRec);
            // An insert that returns -1 leaves the id at -1.
            if (row_id != -1)  hrRec.setId(row_id);
            Settings.saveLastHeartRate(hrRec.getResult(), hrRec.getTimeTested());


            // finish=true with percent 100 is the live requester's final message; for non-live
            // requests sendLiveResult returns at once.
            sendLiveResult(lastHeartRate, 100, 0, true, false);

            if (!"/measureNowLive".equalsIgnoreCase(requestType)) {
                UtilityService.sendResultToPhone(this, hrRec, true);
            }
            stopMeasuring();

        } else {
            stopMeasuring();
        }

        // Reset after the stop, so a later run starts with no accepted reading.
        lastHeartRate = -1;
    }

    public void failMeasure() {
        // A fixed value at or above the 28 threshold, so saveResult stores a record in every
        // test-mode timeout.
        lastHeartRate = 88;
        saveResult();
    }

    public void startMeasuring()
    {
        try {
            // Start timer to stop measuring after measureTimeout millis
            validReadingCount = 0;
            // A new latch for each run, created before the timer starts so that awaitMeasure finds
            // it.
            measureDone = new CountDownLatch(1);
            measureTimer.start();
            registerSensor();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once when no latch exists. On interrupt it restores the interrupt flag and
     * returns without waiting for the measure.
     */
    private void awaitMeasure() {
        CountDownLatch done = measureDone;
        if (done == null) return;
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public final void registerSensor() {

        // Get sensor
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Uses the default heart-rate sensor; sensorRegistered keeps registerListener's result for
        // the log line.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        // Register sensor and listener
        sensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

        Log.d(TAG, " sensor registered: " + (sensorRegistered ? "yes" : "no"));
    }


    // Method to initialize the dependencies.
    public void initDependencies() {

        DependencyHolder.init(this);
    }

    // Method to release the dependencies.
    public void releaseDependencies() { DependencyHolder.release(); }


}
