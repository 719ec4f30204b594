package app.core;

import android.content.Context;

/**
 * Receives an activity's resume, pause and destroy.
 */
public interface ActivityListener {
    void onResume(Context context);

    void onPause(Context context);

    void onDestroy(Context context);
}
