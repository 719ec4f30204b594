/*
 * Callable that ignores its owner and always yields a JsonResult wrapping a new empty JSONObject.
 */
package app.core;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class EmptyJsonCallable implements Callable {

    public final JsonSource owner;

    public EmptyJsonCallable(JsonSource owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
    // A new JSONObject is built on each call, so results never share one object.
    return new JsonResult(new JSONObject());
  }
}
