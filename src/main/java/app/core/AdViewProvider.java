/*
 * Supplies the Android View that displays an ad.
 */
package app.core;

import android.view.View;

public interface AdViewProvider {
    View getView();
}
