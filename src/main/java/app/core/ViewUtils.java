/*
 * Static helpers for view transitions that pick one platform implementation when the class is
 * loaded, ViewUtilsNew on API 29 and newer and ViewUtilsLegacy otherwise, and forward each alpha,
 * visibility, matrix, bounds and alpha-saving call to it. Two Property objects let property-based
 * animators drive transition alpha and clip bounds through these same helpers. The overlay methods
 * instead wrap the given view in a fresh compat object on each call.
 */
package app.core;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

public abstract class ViewUtils {

    /**
     * Chosen once in the static block; every delegating method below reads this field, so
     * replacing it changes all of them.
     */
    public static ViewUtilsImpl animationImpl;
    public static final Property TRANSLATION_ALPHA;

    public static final Property CLIP_BOUNDS;

    static {
        // SDK 29 and above use the newer implementation; anything older uses the legacy one.
        if (Build.VERSION.SDK_INT >= 29) {
            animationImpl = new ViewUtilsNew();
        } else {
            animationImpl = new ViewUtilsLegacy();
        }

        // The property name is translationAlpha, but get and set go through the transition alpha
        // helpers, not the view's translation.
        TRANSLATION_ALPHA = new Property<View, Float>(Float.class, "translationAlpha") {
            @Override
            public void set(View view, Float f) {
                ViewUtils.setTransitionAlpha(view, f);
            }

            @Override
            public Float get(View view) {
                return Float.valueOf(ViewUtils.getTransitionAlpha(view));
            }
        };
        // Reads and writes clip bounds through ClipBoundsHelper, keeping the API-level handling
        // out of the animation code.
        CLIP_BOUNDS = new Property<View, Rect>(Rect.class, "clipBounds") {
            @Override
            public void set(View view, Rect rect) {
                ClipBoundsHelper.setClipBounds(view, rect);
            }

            @Override
            public Rect get(View view) {
                return ClipBoundsHelper.getClipBounds(view);
            }
        };
    }


    public static void setTransitionAlpha(View view, float alpha) {
        animationImpl.setTransitionAlpha(view, alpha);
    }


    public static void setTransitionVisibility(View view, int visibility) {
        animationImpl.setTransitionVisibility(view, visibility);
    }


    public static void setAnimationMatrix(View view, Matrix matrix) {
        animationImpl.setAnimationMatrix(view, matrix);
    }


    /**
     * Returns a new wrapper each time; callers should not expect the same object back for the same
     * view.
     */
    public static ViewOverlayCompat getOverlay(View view) {
        return new ViewOverlayCompatImpl(view);
    }

    public static void setInverseMatrix(View view, Matrix matrix) {
        animationImpl.setInverseMatrix(view, matrix);
    }


    public static float getTransitionAlpha(View view) {
        return animationImpl.getTransitionAlpha(view);
    }


    public static WindowOverlayCompat getWindowOverlay(View view) {
        return new WindowOverlayCompatImpl(view);
    }


    public static void saveNonTransitionAlpha(View view) {
        animationImpl.saveNonTransitionAlpha(view);
    }

    public static void clearNonTransitionAlpha(View view) {
        animationImpl.clearNonTransitionAlpha(view);
    }


    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        animationImpl.setLeftTopRightBottom(view, left, top, right, bottom);
    }
}
