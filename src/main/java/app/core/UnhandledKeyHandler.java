package app.core;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Receives key events that no view in the hierarchy consumed; an instance holds no state.
 */
public final class UnhandledKeyHandler implements View.OnUnhandledKeyEventListener {
    public UnhandledKeyHandler(ViewCompat.OnUnhandledKeyEventListenerCompat owner) {
    }

    @Override // android.view.View.OnUnhandledKeyEventListener
    public final boolean onUnhandledKeyEvent(View view, KeyEvent event) {
        // Carries no handling logic: every call fails with a NullPointerException.
        throw null;
    }
}
