package launch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.HealthConnectHost;

import com.garteno.heartrate.MyApplication;
import com.garteno.heartrate.UtilityService;
import com.garteno.heartrate.billing.BillingClientLifecycle;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.service.DataLayerListenerService;
import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.android.gms.wearable.Wearable;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.core.AudioFilter;
import app.core.ConsentManager;
import app.core.DeviceProfiles;
import common.DatabaseHelper;
import common.DependencyHolder;
import lib.AppTracker;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the phone app under Robolectric, as Android does it: the permissions
 * Android grants at install, the start from the launcher, the services the app starts, and a
 * picture of the screen.
 */
public final class PhoneHost {
    /** The permissions of the manifest that Android grants at install (normal permissions). */
    public static final String[] INSTALL_GRANTS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
    };

    private PhoneHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new install: what the app keeps in static fields across a process, and what the stand-ins
     * keep, is dropped, as a new process would. Areas add their own statics here.
     */
    public static void reset() {
        if (AppDatabase.instance != null) {
            // The last run's database jobs end first: Room deadlocks if it is closed while a job opens it.
            try {
                AppDatabase.databaseExecutor.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        BillingClientLifecycle.instance = null;
        // The Health Connect app of a new device: available, nothing granted, no records.
        HealthConnectHost.sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        HealthConnectHost.grantedPermissions.clear();
        HealthConnectHost.records.clear();
        // The watch link (no watch paired, no data item), and what the watch companion keeps.
        Wearable.reset();
        DataLayerListenerService.messageHandler = null;
        MyApplication.active = false;
        UtilityService.pendingResult = null;
        UtilityService.pendingResults = null;
        DependencyHolder.release();
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        AppTracker.instance = null;
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof AppTracker) {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // The main screen's tab, the ad, consent and analytics stand-ins.
        MainActivity.selectedTab = 1;
        MobileAds.requests.clear();
        MobileAds.initialized = false;
        MobileAds.appVolume = 1f;
        setStatic(ConsentManager.class, "instance");
        setStatic(UserMessagingPlatform.class, "consentInformation");
        setStatic(FirebaseAnalytics.class, "instance");
        // Measuring: the filter history that the camera and sensor trackers share, the device profile.
        AudioFilter.inputState = new AudioFilter.FilterState();
        AudioFilter.outputState = new AudioFilter.FilterState();
        AudioFilter.initialized = false;
        AudioFilter.initState();
        AudioFilter.sampleIndex = 0;
        AudioFilter.sampleCounter = 1;
        DeviceProfiles.instance = null;
        // The default bus of a new process has no subscribers.
        setStatic(EventBus.class, "defaultInstance");
        // Remote Config of a new process holds no defaults yet.
        setStatic(FirebaseRemoteConfig.class, "instance");
        // FileProvider of a new process knows no paths yet.
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void grantInstallPermissions() {
        shadowOf(app()).grantPermissions(INSTALL_GRANTS);
    }

    /** The launcher's intent for the app's main screen. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Installs, then starts the main screen from the launcher and lets it settle. */
    public static ActivityController<MainActivity> startMain() {
        reset();
        grantInstallPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass on the host's clock, a frame at a time (a frame lifts the barrier of a pending layout). */
    public static void idle(long ms) {
        for (long t = 0; t <= ms; t += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
        }
    }

    /** Lets the database jobs and what they post back to the screen run. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            AppDatabase.databaseExecutor.submit(() -> { }).get();
            idle(300);
        }
    }

    /**
     * Runs the services the app has started since the last call, as Android would: each is created
     * and handed its intent. Returns how many were run.
     */
    public static int runStartedServices() {
        ShadowApplication shadow = shadowOf(app());
        int count = 0;
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo service = app().getPackageManager().resolveService(intent, 0);
                component = service == null ? null : new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
            }
            if (component == null) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, ++count);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        return count;
    }

    /** Writes a picture of the activity's window to the file. */
    public static void snapshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
