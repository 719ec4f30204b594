package lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The watch companion's crash reporter: once registered, an exception that nothing caught is sent
 * to the phone as the "/EXCEPTION" data item (the serialised exception under "ex" and the watch's
 * build facts), which the phone's DataLayerListenerService logs. The exception then goes on to
 * the handler that was there before.
 */
public class AppTracker implements Thread.UncaughtExceptionHandler {
    public static AppTracker instance;

    private final Context context;
    private Thread.UncaughtExceptionHandler previous;

    public AppTracker(Context context) {
        this.context = context;
    }

    public void register() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(throwable);
            }
            PutDataMapRequest request = PutDataMapRequest.create("/EXCEPTION");
            DataMap map = request.getDataMap();
            map.putByteArray("ex", bytes.toByteArray());
            map.putString("board", Build.BOARD);
            map.putString("fingerprint", Build.FINGERPRINT);
            map.putString("manufacturer", Build.MANUFACTURER);
            map.putString("model", Build.MODEL);
            map.putString("product", Build.PRODUCT);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            map.putString("versionCode", String.valueOf(info.versionCode));
            map.putString("versionName", info.versionName);
            Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        } catch (IOException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
