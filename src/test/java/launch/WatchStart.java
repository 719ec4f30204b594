package launch;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.service.RequestMeasureReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.core.HeartRateRecord;
import app.core.HeartRateRepository;

import static launch.PhoneHost.app;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the watch companion (README): Robolectric is the host of both devices. The phone
 * app is installed and open; the watch is paired and worn. By default the phone's measure alarm
 * goes off (it asks the watch with /measureNow); with -Dwatch.start=alarm the watch's own measure
 * alarm does. The wearer's heart beats at -Dwatch.bpm (72) on the watch's heart-rate sensor, and
 * what reaches the phone is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {
    @Test
    public void start() throws Exception {
        PhoneHost.startMain();
        WatchHost.settle();
        WatchHost.pair();
        if ("alarm".equals(System.getProperty("watch.start"))) {
            System.out.println("The watch's measure alarm goes off.");
            WatchHost.fireAlarm();
        } else {
            System.out.println("The phone's measure alarm goes off: it sends /measureNow to the watch.");
            app().sendBroadcast(new Intent(app(), RequestMeasureReceiver.class));
            WatchHost.settle();
        }
        int bpm = Integer.getInteger("watch.bpm", 72);
        System.out.println("The watch measured " + bpm + " BPM for " + WatchHost.beat(bpm, 30) + " s.");

        HeartRateRepository history = new HeartRateRepository(app());
        List<?> records = AppDatabase.databaseExecutor.submit(() -> history.queryByKey("")).get();
        System.out.println("The phone's history holds " + records.size() + " record(s):");
        for (Object each : records) {
            HeartRateRecord record = (HeartRateRecord) each;
            System.out.println("  " + record.getHeartRate() + " BPM, " + record.getType() + ", \"" + record.getNote()
                    + "\", tested " + DateFormat.getDateTimeInstance().format(new Date(record.getTimestamp())));
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
