/*
 * Decides at each construction whether to show a rate-the-app prompt, and shows it. Unless
 * dontshowagain is set, the constructor counts launches, records the first launch time in the
 * apprater preferences and saves both. The dialog is built only after at least seven launches,
 * three days since the first launch and isRateEnabled() returning true. The rate and no thanks
 * buttons set dontshowagain through the same editor, while later only closes the dialog. Showing
 * it also posts a STOP_MEASURE event one second later on the main thread.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garteno.heartrate.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class RateDialog {

    public ExportHelper config;

    /**
     * Static default that is replaced by the context's package name each time the dialog is shown;
     * the store link reads it through getAppPackage.
     */
    public static String packageName = "com.example.heartrateplus";

    public RateDialog(Activity activity, ExportHelper conf) {

        config = conf;

        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        // Once the flag is set, the constructor returns before counting, so nothing more is
        // written.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        long launch_count = prefs.getLong("launch_count", 0);
        // Each construction counts as one launch, e.g. a stored 6 becomes 7 and meets the launch
        // threshold.
        launch_count++;
        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs
                .getLong("date_firstlaunch", 0);

        // A stored 0 means no first launch yet, so the waiting period starts with this launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= 7
                && System.currentTimeMillis() >= date_firstLaunch
                + (3 * 24 * 60
                * 60 * 1000)) {
            // The dialog needs at least 7 launches and 3 days since first launch (3*24*60*60*1000
            // = 259,200,000 ms). isRateEnabled() must also return true.
            if (config.isRateEnabled())
               showRateDialog(activity, editor);
        }


        // Saves the counters asynchronously; the dialog buttons later write to the same editor and
        // commit synchronously.
        editor.apply();


    }

    public static String getAppPackage() {
        return packageName;
    }

    public final void showRateDialog(final Context context,
                                final SharedPreferences.Editor preferencesEditor) {

        // Posts a STOP_MEASURE event with -1 after 1000 ms. The Timer hands it to the UI thread,
        // where the measure tab's views may be touched.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer is cancelled from inside its own task, so it runs only once and its
                // thread then ends.
                timer.cancel();
                new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new MeasureEvent("STOP_MEASURE", -1)));
            }

        }, 1000);

        packageName = context.getPackageName();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.rate_popup, null);
        // Margins are honoured only through a parent's LayoutParams, so the inflated view is
        // wrapped in a FrameLayout.
        ViewGroup parent = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = config.dpToPx(20);
        layoutParams.leftMargin = config.dpToPx(20);
        layoutParams.rightMargin = config.dpToPx(20);
        view.setLayoutParams(layoutParams);
        parent.addView(view);
        builder.setTitle(
                String.format(context.getString(R.string.rate),
                        context.getString(R.string.app_name)));
        builder.setView(parent);
        // The dialog cannot be cancelled, so back presses and outside taps don't close it; one of
        // the three buttons must be pressed.
        builder.setCancelable(false);
        builder.setPositiveButton(String.format(context.getString(R.string.rate),
                        context.getString(R.string.app_name)),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Tries the store app first, using a market URI built from the package
                        // name.
                        i.setData(Uri.parse("market://details?id=" + getAppPackage()));
                        try {
                            context.startActivity(i);
                        } catch (Exception e) {
                            i.setData(Uri
                                    .parse("http://apps.example"));
                            context.startActivity(i);
                        }
                        // With a null editor the store still opens, but the prompt is not
                        // suppressed for later launches.
                        if (preferencesEditor != null) {
                            preferencesEditor
                                    .putBoolean("dontshowagain", true);
                            preferencesEditor.commit();
                        }
                        dialog.dismiss();
                    }

                });
        // Later stores nothing, so the prompt shows again on a later launch that passes the
        // checks.
        builder.setNegativeButton(R.string.later, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }

        });
        builder.setNeutralButton(R.string.no_thanks,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (preferencesEditor != null) {
                            preferencesEditor
                                    .putBoolean("dontshowagain", true);
                            preferencesEditor.commit();
                        }
                        dialog.dismiss();
                    }

                });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Sets the popupAnim style as the window animation before the dialog is shown.
        wlp.windowAnimations = R.style.popupAnim;
        window.setAttributes(wlp);
        dialog.show();
    }


}
