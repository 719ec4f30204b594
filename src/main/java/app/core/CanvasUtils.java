/*
 * Canvas helper: saveLayer passes its bounds and alpha (0 to 255) to saveLayerAlpha and returns
 * the save count, which restoreToCount takes to end the layer.
 */
package app.core;

import android.graphics.Canvas;

public abstract class CanvasUtils {

    public interface CanvasDrawer {
        void draw(Canvas canvas);
    }

    public static int saveLayer(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
