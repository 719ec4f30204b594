package app.core;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Camera quirks of known devices, found by the device's model name.
 */
public class DeviceProfiles {
    public static DeviceProfiles instance;
    public final String deviceName;

    public DeviceProfiles(String deviceName) {
        this.deviceName = deviceName;
    }

    public static synchronized DeviceProfiles of(Context context) {
        if (instance == null) {
            instance = new DeviceProfiles(String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT));
        }
        return instance;
    }

    /**
     * True on devices whose preview must be forced to 176x144.
     */
    public boolean needsSmallPreview() {
        return deviceName.contains("desire hd");
    }

    /**
     * True on devices whose preview rate must be fixed at 20 fps.
     */
    public boolean needsFixedFps() {
        return deviceName.contains("droid");
    }
}
