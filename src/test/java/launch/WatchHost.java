package launch;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.garteno.heartrate.MeasureService;
import com.garteno.heartrate.MyApplication;
import com.garteno.heartrate.NotificationUpdateService;
import com.garteno.heartrate.R;
import com.garteno.heartrate.RequestMeasureReceiver;
import com.garteno.heartrate.UtilityService;
import com.garteno.heartrate.data.database.AppDatabase;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.parsers.DocumentBuilderFactory;

import static launch.PhoneHost.app;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch host's part, beside the phone's (PhoneHost), in the one Robolectric process: pairs the
 * watch companion (src/wear/AndroidManifest.xml) with the phone on the Wearable stand-in, puts it
 * on a wrist (a heart-rate sensor, an unplugged battery, BODY_SENSORS granted), delivers its alarm,
 * beats the wearer's heart through the sensor shadow and runs the services both devices start.
 */
public final class WatchHost {
    public static final String NODE = "watch";
    /** The watch program's classes: the link hands the watch's events to these. */
    public static final Class<?>[] PROGRAM = {MyApplication.class, NotificationUpdateService.class,
            MeasureService.class, UtilityService.class, RequestMeasureReceiver.class};

    private static final Set<SensorEventListener> toldAccuracy = new HashSet<>();
    private static Sensor heartRateSensor;
    private static int startId;
    private static final List<ServiceController<? extends Service>> intentServices = new ArrayList<>();

    private WatchHost() {
    }

    /** The host's ear on the watch: the messages and data items that reach it, in order. */
    public static class Heard extends WearableListenerService {
        public static final List<String> messages = new ArrayList<>();
        public static final List<DataItem> items = new ArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent event) {
            messages.add(event.getPath());
        }

        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                items.add(event.getDataItem());
            }
        }

        /** The content of the last item that reached the watch at the path. */
        public static DataMap last(String path) {
            DataMap found = null;
            for (DataItem item : items) {
                if (item.getUri().getPath().equals(path)) {
                    found = DataMapItem.fromDataItem(item).getDataMap();
                }
            }
            return found;
        }
    }

    /** Pairs the watch with the phone and puts it on a wrist: the sensor, the battery, BODY_SENSORS. */
    public static void pair() {
        Heard.messages.clear();
        Heard.items.clear();
        intentServices.clear();
        List<Class<?>> program = new ArrayList<>(Arrays.asList(PROGRAM));
        program.add(Heard.class);
        Wearable.pair(NODE, "Watch", app().getResources().getStringArray(R.array.android_wear_capabilities),
                program.toArray(new Class<?>[0]));
        shadowOf(app()).grantPermissions(Manifest.permission.BODY_SENSORS);
        heartRateSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensorManager()).addSensor(heartRateSensor);
        toldAccuracy.clear();
        plugIn(0);
    }

    /** The battery's sticky broadcast: 0 unplugged, else a BatteryManager.BATTERY_PLUGGED_* value. */
    public static void plugIn(int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** The watch's measure alarm goes off: the system hands it to the watch's RequestMeasureReceiver. */
    public static void fireAlarm() {
        new RequestMeasureReceiver().onReceive(app(), new Intent(app(), RequestMeasureReceiver.class));
        settle();
    }

    /**
     * The wearer's heart beats at bpm: each second the sensor reports it, at high accuracy, to the
     * listeners of the heart-rate sensor, until none listens or seconds have passed. Answers the
     * seconds fed.
     */
    public static int beat(int bpm, int seconds) {
        ShadowSensorManager sensors = shadowOf(sensorManager());
        int fed = 0;
        while (fed < seconds && listening(sensors)) {
            for (SensorEventListener listener : sensors.getListeners()) {
                if (sensors.hasListener(listener, heartRateSensor) && toldAccuracy.add(listener)) {
                    listener.onAccuracyChanged(heartRateSensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                }
            }
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heartRateSensor)
                    .setValues(new float[]{bpm}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), heartRateSensor);
            fed++;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        return fed;
    }

    private static boolean listening(ShadowSensorManager sensors) {
        for (SensorEventListener listener : sensors.getListeners()) {
            if (sensors.hasListener(listener, heartRateSensor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets both devices come to rest: the app's worker threads end, the database thread empties,
     * the main looper idles and each started service runs, until nothing is left. A service that
     * the watch's code starts by action is looked up in the watch's manifest, as the watch would.
     */
    public static void settle() {
        for (int round = 0; ; round++) {
            if (round == 10000) {
                throw new IllegalStateException("The devices do not come to rest");
            }
            joinWorkers();
            PhoneHost.idle();
            destroyStoppedIntentServices();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                run(intent, false);
            } else if (!busy()) {
                return;
            }
        }
    }

    private static boolean busy() {
        ThreadPoolExecutor database = (ThreadPoolExecutor) AppDatabase.databaseExecutor;
        return database.getActiveCount() > 0 || !database.getQueue().isEmpty() || workers().size() > 0
                || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void run(Intent intent, boolean fromWatch) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : fromWatch ? watchService(intent.getAction()) : phoneService(intent);
        if (name == null) {
            return;
        }
        Class<? extends Service> type;
        try {
            type = Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // The intent goes to the service's worker thread, beside this (the main) thread, until
            // it is handled or waits; the service is destroyed once it has stopped itself.
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
            intentServices.add(service);
            awaitIntentWorkers();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        }
        if (Arrays.asList(PROGRAM).contains(type)) {
            List<Intent> sent = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                sent.add(next);
            }
            for (Intent each : sent) {
                run(each, true);
            }
        }
    }

    private static String phoneService(Intent intent) {
        android.content.pm.ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    /** The watch manifest's service whose intent filter takes the action. */
    private static String watchService(String action) {
        try {
            NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("src/wear/AndroidManifest.xml")).getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                NodeList actions = service.getElementsByTagName("action");
                for (int j = 0; j < actions.getLength(); j++) {
                    if (((Element) actions.item(j)).getAttribute("android:name").equals(action)) {
                        return app().getPackageName() + service.getAttribute("android:name");
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An IntentService that has stopped itself is destroyed, and its foreground notification goes with it. */
    private static void destroyStoppedIntentServices() {
        for (ServiceController<? extends Service> service : new ArrayList<>(intentServices)) {
            ShadowService shadow = shadowOf(service.get());
            if (shadow.isStoppedBySelf()) {
                intentServices.remove(service);
                service.destroy();
                if (shadow.isLastForegroundNotificationAttached()) {
                    ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shadow.getLastForegroundNotificationId());
                }
            }
        }
    }

    /**
     * Waits until the worker thread of each IntentService is at rest: nothing is due on its queue
     * and it polls, or it waits inside an intent that it handles (for the main thread, this one).
     */
    private static void awaitIntentWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread worker = looper.getThread();
            if (!worker.getName().startsWith("IntentService[")) {
                continue;
            }
            while (worker.isAlive() && !shadowOf(looper).isIdle() && !waitsInIntent(worker)) {
                Thread.yield();
            }
        }
    }

    private static boolean waitsInIntent(Thread worker) {
        Thread.State state = worker.getState();
        if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
            return false;
        }
        for (StackTraceElement frame : worker.getStackTrace()) {
            if (frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().contains("next")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The IntentServices' workers come to rest, the threads the app starts by hand (unnamed:
     * Thread-n) end, then the database thread's jobs.
     */
    private static void joinWorkers() {
        awaitIntentWorkers();
        for (Thread thread : workers()) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            AppDatabase.databaseExecutor.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A thread that loops on its message queue (the camera's) is at rest between messages. */
    private static boolean waitsForMessages(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().equals("android.os.Looper") && frame.getMethodName().contains("loop")) {
                return true;
            }
        }
        return false;
    }

    private static List<Thread> workers() {
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && thread.isAlive() && thread.getName().matches("Thread-\\d+")
                    && !waitsForMessages(thread)) {
                workers.add(thread);
            }
        }
        return workers;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }
}
