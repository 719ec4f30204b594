/*
 * Drives the settings screen as a user does and checks both what the settings store keeps and what
 * reaches the paired watch. openSettings follows the drawer's settings item to SettingActivity,
 * and tap clicks a preference; for a list preference, tap also picks the value's row in the
 * dialog. confirm presses OK on the latest alert. store, alarms and remoteIntents read back the
 * settings store, the scheduled alarms and the broadcasts that open the store page on a watch.
 * WatchHost.pair stands up a watch, WatchHost.settle delivers what was sent to it, and Heard keeps
 * the messages it received, which the tests read by path.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;
import com.garteno.heartrate.ui.setting.SettingActivity;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launch.PhoneHost;
import launch.WatchHost;
import launch.WatchHost.Heard;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Drawer → settings, as the user opens it from the main screen. */
    public static SettingsFragment openSettings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Robolectric records the intent instead of starting the activity, so it is built from
        // that intent, then idled so the preference fragment is attached before it is looked up.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        PhoneHost.idle();
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the preference: a checkbox toggles, a list opens its dialog, where the value's entry is tapped. */
    public static void tap(SettingsFragment screen, String key, String value) {
        Preference preference = screen.findPreference(key);
        // For a checkbox the click alone flips the value, and value is not used; for a list it
        // only opens the choice dialog.
        preference.performClick();
        PhoneHost.idle();
        if (preference instanceof ListPreference) {
            // The preference library shows list choices in a dialog fragment under this fixed tag
            // in the parent fragment manager.
            DialogFragment open = (DialogFragment) screen.getParentFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            ListView list = ((AlertDialog) open.getDialog()).getListView();
            // The row's view and index are passed as a real tap would; a value not among the
            // entries gives index -1, which has no row.
            int index = ((ListPreference) preference).findIndexOfValue(value);
            list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
            PhoneHost.idle();
        }
    }

    /** OK on the confirmation the screen shows. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    public static SettingsStore store() {
        return ((App) PhoneHost.app()).appComponent.settingsStore();
    }

    @Test
    public void eachPreferenceChangedOnTheScreenIsStoredForItsReader() {
        // A phone with a heart-rate sensor, so that its item is enabled.
        shadowOf(PhoneHost.app().getPackageManager()).setSystemFeature("android.hardware.sensor.heartrate", true);
        MainActivity main = PhoneHost.startMain().get();
        // Pairs before the screen opens, so changes made on the screen are sent to the watch.
        WatchHost.pair();
        SettingsFragment screen = openSettings(main);
        // Each key is tapped exactly once, so each boolean ends flipped from its starting value;
        // the asserts below record the expected result.
        for (String key : new String[]{"auto_save", "auto_stop", "vibrate", "graph_enable", "progress_enable",
                "auto_open_history", "simple_mode", "use_flash", "hardwareSensorEnable", "wear_independent_mode"}) {
            tap(screen, key, null);
        }
        tap(screen, "auto_stop_interval", "60");
        tap(screen, "measure_source", "1");
        tap(screen, "auto_update_interval", "30");
        tap(screen, "high_hr", "100");
        tap(screen, "low_hr", "40");
        tap(screen, "wear_require_acc", "3");

        SettingsStore store = store();
        assertFalse(store.isAutoSave());
        assertFalse(store.isAutoStop());
        assertTrue(store.isVibrate());
        assertFalse(store.isGraphEnable());
        assertFalse(store.isProgressEnable());
        assertTrue(store.isAutoOpenHistory());
        assertTrue(store.isSimpleMode());
        assertFalse(store.isUseFlash());
        assertTrue(store.isHardwareSensorEnable());
        // With the hardware sensor switched on, the use_flash item ends disabled.
        assertFalse(screen.findPreference("use_flash").isEnabled());
        assertFalse(store.isWearIndependentMode());
        assertEquals("60", store.getAutoStopInterval());
        assertEquals("1", store.getMeasureSource());
        assertEquals("30", store.getAutoUpdateInterval());
        assertEquals("100", store.getHighHr());
        assertEquals("40", store.getLowHr());
        assertEquals("3", store.getWearAccuracy());
        // The list summary follows the chosen entry: the value "60" shows as "1 minute".
        assertEquals("1 minute", screen.findPreference("auto_stop_interval").getSummary());

        // Delivers queued watch messages; each value arrives on its own path, as an int except the
        // update interval, which is a long.
        WatchHost.settle();
        assertEquals(60, Heard.last("/setWatchPrefAutostopInterval").getInt("auto_stop_interval"));
        assertEquals(100, Heard.last("/setWatchPrefHighHr").getInt("high_hr"));
        assertEquals(40, Heard.last("/setWatchPrefLowHr").getInt("low_hr"));
        assertEquals(3, Heard.last("/setWatchPrefReqAcc").getInt("wear_require_acc"));
        assertEquals(30L, Heard.last("/setWatchPref").getLong("auto_update_interval"));
        assertFalse(Heard.last("/setWatchPref").getBoolean("INDEPENDENT_MODE"));
    }

    @Test
    public void shortIntervalsNeedTheAutoMeasurePurchaseAndOffCancelsTheMeasureAlarm() {
        // No watch is paired in this test, and no auto-measure purchase is owned.
        SettingsFragment screen = openSettings(PhoneHost.startMain().get());
        tap(screen, "auto_update_interval", "30");
        // Ten is refused: the stored value stays "30" and the wear option message explains why.
        tap(screen, "auto_update_interval", "10");
        assertEquals("30", store().getAutoUpdateInterval());
        assertEquals(PhoneHost.app().getString(R.string.wear_option_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The one alarm that the accepted "30" interval scheduled.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The "-1" choice is stored, and it cancels the measure alarm.
        tap(screen, "auto_update_interval", "-1");
        assertEquals("-1", store().getAutoUpdateInterval());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void resetHistoryAsksThenClearsTheHistoryAndTellsTheWatch() throws Exception {
        MainActivity main = PhoneHost.startMain().get();
        WatchHost.pair();
        SettingsFragment screen = openSettings(main);
        // Inserts a record first, so the cleared history is shown by getNewest returning null.
        AppDatabase.databaseExecutor.submit(() -> new HeartRateRepository(main).insert(new HeartRateRecord(70, 1000L, "", "heartrate"))).get();
        screen.findPreference("reset_history").performClick();
        confirm();
        WatchHost.settle();
        // Exactly one message reaches the watch, and the history-update flag is set after the
        // clear.
        assertEquals(Arrays.asList("/resetWatchHistory"), Heard.messages);
        assertNull(AppDatabase.databaseExecutor.submit(() -> new HeartRateRepository(main).getNewest()).get());
        assertTrue(store().isUpdateHistory());
    }

    @Test
    public void theCheckOpensTheStorePageOnEachWatchWithoutTheApp() throws Exception {
        MainActivity main = PhoneHost.startMain().get();
        openSettings(main);
        // With no watch connected, opening settings sends no remote intent.
        assertTrue(remoteIntents().isEmpty());

        // Two watches whose program lacks the app: they advertise no capability.
        Wearable.pair("watch", "Watch", new String[0]);
        Wearable.pair("watch2", "Watch 2", new String[0]);
        // Reopening settings with both watches paired starts the capability check again.
        SettingsFragment screen = openSettings(main);
        // The starter's thread sends each intent; the companion app answers on the main thread.
        for (int i = 0; i < 5000 && (remoteIntents().size() < 2 || !screen.independentMode); i++) {
            Thread.sleep(1);
            PhoneHost.idle();
        }
        assertTrue(screen.independentMode);
        String[] nodes = {"watch", "watch2"};
        // The intents arrive in pairing order; each targets the watch companion app, names one
        // watch's node and wraps a store-page view intent.
        for (int i = 0; i < 2; i++) {
            Intent sent = remoteIntents().get(i);
            assertEquals("com.google.android.wearable.app", sent.getPackage());
            assertEquals(nodes[i], sent.getStringExtra("com.google.android.wearable.intent.extra.NODE_ID"));
            assertEquals("market://details?id=com.example.heartrate", ((Intent) sent.getParcelableExtra(
                    "com.google.android.wearable.intent.extra.INTENT")).getDataString());
        }
    }

    @Test
    public void theStorePageOpensOnlyOnTheWatchWithoutTheAppWhenAnotherHasIt() throws Exception {
        MainActivity main = PhoneHost.startMain().get();
        // The first watch advertises the app's capability list from resources, so only the second
        // one lacks the app.
        Wearable.pair("watch", "Watch", PhoneHost.app().getResources().getStringArray(R.array.android_wear_capabilities));
        Wearable.pair("watch2", "Watch 2", new String[0]);
        SettingsFragment screen = openSettings(main);
        for (int i = 0; i < 5000 && (remoteIntents().isEmpty() || !screen.independentMode); i++) {
            Thread.sleep(1);
            PhoneHost.idle();
        }
        // Only the watch without the capability receives a store-page intent.
        assertEquals(1, remoteIntents().size());
        assertEquals("watch2", remoteIntents().get(0).getStringExtra("com.google.android.wearable.intent.extra.NODE_ID"));
    }

    @Test
    public void aWatchPairedAfterTheScreenWasPausedAndResumedIsSeen() {
        MainActivity main = PhoneHost.startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PhoneHost.idle();
        // Pausing and resuming before the watch is paired shows that a watch paired later is still
        // noticed.
        settings.pause().resume(); // the screen goes off and on again
        WatchHost.pair();
        PhoneHost.idle();
        SettingsFragment screen = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Choosing 30 with a watch present shows the wear permission dialog, which shows the
        // screen saw the watch.
        tap(screen, "auto_update_interval", "30");
        assertEquals(PhoneHost.app().getString(R.string.wear_allow_permission_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** The intents sent to open an activity on a watch. */
    public static List<Intent> remoteIntents() {
        // Filters every broadcast the app sent down to remote-intent actions, keeping their send
        // order.
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(PhoneHost.app()).getBroadcastIntents()) {
            if ("com.google.android.wearable.intent.action.REMOTE_INTENT".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    public static ShadowAlarmManager alarms() {
        // Robolectric's shadow of the alarm manager, which lists the alarms scheduled and not yet
        // cancelled.
        return shadowOf((AlarmManager) PhoneHost.app().getSystemService(Context.ALARM_SERVICE));
    }
}
