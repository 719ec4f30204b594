/*
 * Checks that the first tab's help text follows the sensor the settings choose. With the
 * heart-rate features present, the first start shows the hardware-sensor guide. Once the
 * hardware-sensor preference is false, a new start shows the camera guide.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launch.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    /**
     * Selects the first page and runs the main looper so that page has a view. It then returns the
     * text of the first child of that view.
     */
    static CharSequence helpText(MainActivity main) {
        main.viewPager.setCurrentItem(0);
        PhoneHost.idle();
        ViewGroup page = (ViewGroup) main.pagerAdapter.getItem(0).getView();
        return ((TextView) page.getChildAt(0)).getText();
    }

    @Test
    public void helpTabShowsTheGuideOfTheSensorTheSettingsChoose() {
        // A phone with a heart-rate sensor: the first start turns the hardware sensor on.
        shadowOf(PhoneHost.app().getPackageManager()).setSystemFeature("android.hardware.sensor.heartrate", true);
        // The test sets this feature together with the heart-rate feature before the first start.
        shadowOf(PhoneHost.app().getPackageManager()).setSystemFeature("com.sec.feature.spo2", true);
        MainActivity main = PhoneHost.startMain().get();
        assertEquals(main.getString(R.string.help_sensor), helpText(main));

        // The user turns the hardware sensor off in the settings: the camera guide.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.settings_key_hardware_sensor_enable), false).commit();
        // The activity is started again, so the changed preference is already stored when it
        // starts.
        main = PhoneHost.startMain().get();
        assertEquals(main.getString(R.string.help_camera), helpText(main));
    }
}
