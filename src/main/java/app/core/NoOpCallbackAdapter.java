/*
 * A callback adapter that ignores the host given at construction and every event delivered to it.
 */
package app.core;

public final class NoOpCallbackAdapter extends BaseCallbackAdapter {

    public NoOpCallbackAdapter(CallbackHost ch) {

    }

    @Override
    public final void onCallback(CallbackEvent event) {

    }
}
