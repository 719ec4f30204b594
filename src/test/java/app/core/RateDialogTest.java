/*
 * A test checks when the rate prompt appears across several main-screen starts, with its counters
 * kept in the "apprater" shared preferences. It seeds the launch count and a first-launch time,
 * starts the main screen twice without a prompt, then sets the rate_enable default preference and
 * builds the main screen directly. The prompt must appear while a STOP_MEASURE event still
 * arrives, and its positive button must open the store page. After that no new start shows the
 * prompt.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.garteno.heartrate.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import launch.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * A subscriber with a latch of one, released by the first STOP_MEASURE event; later events
     * change nothing, because counting down at zero has no effect.
     */
    public static class StopMeasure {
        final CountDownLatch posted = new CountDownLatch(1);

        @Subscribe
        public void on(MeasureEvent event) {
            if (event.name.equals("STOP_MEASURE")) {
                posted.countDown();
            }
        }
    }

    static SharedPreferences rater() {
        // Mode 0 is Context.MODE_PRIVATE.
        return PhoneHost.app().getSharedPreferences("apprater", 0);
    }

    @Test
    public void rateDialogAfterSevenLaunchesInThreeDaysOnceThereAreMeasurements() throws Exception {
        // Seeds five earlier launches and a first launch four days back (86,400,000 ms is one
        // day), so the time condition is already met and only the launch count and rate_enable
        // decide.
        rater().edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86_400_000L).commit();
        PhoneHost.startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // 6 launches

        PhoneHost.startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // 7 launches, but no measurements yet

        // commit writes synchronously, so the flag is in place before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(PhoneHost.app()).edit().putBoolean("rate_enable", true).commit();
        PhoneHost.reset();
        PhoneHost.grantInstallPermissions();
        // Registered before the activity is built, which is why this start uses buildActivity
        // rather than startMain: an event posted during startup must reach the latch.
        StopMeasure stop = new StopMeasure();
        EventBus.getDefault().register(stop);
        Robolectric.buildActivity(MainActivity.class, PhoneHost.launcherIntent()).setup();
        PhoneHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate Heart Rate", shadowOf(dialog).getTitle());
        // Polls for up to 250 rounds of 20 ms, about five seconds, idling the main looper each
        // round, and stops as soon as the latch reaches zero.
        for (int i = 0; i < 250 && stop.posted.getCount() > 0; i++) {
            Thread.sleep(20);
            PhoneHost.idle(); // the stop reaches the UI thread a second later
        }
        assertEquals("measuring goes on under the dialog", 0, stop.posted.getCount());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        Intent started;
        // Skips intents started earlier until it reaches the ACTION_VIEW one that the positive
        // button sent.
        do {
            started = shadowOf(PhoneHost.app()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("market://details?id=com.garteno.heartrate", started.getDataString());
        assertFalse(dialog.isShowing());

        // Clears the recorded dialogs, so the null check below sees only a dialog shown by the
        // next start.
        ShadowAlertDialog.reset();
        PhoneHost.startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(8, rater().getLong("launch_count", 0));
    }
}
