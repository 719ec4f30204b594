package launch;

import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start of the phone app (README): Robolectric is the host. It installs the app, starts it
 * from the launcher and writes a picture of the screen to target/phone-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStart {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = PhoneHost.startMain();
        PhoneHost.runStartedServices();
        File picture = new File("target/phone-start.png");
        PhoneHost.snapshot(main.get(), picture);
        System.out.println("Main screen shown; picture: " + picture.getAbsolutePath());
    }
}
