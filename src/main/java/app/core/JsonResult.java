package app.core;

import org.json.JSONObject;

/**
 * A JSON object given as a result.
 */
public class JsonResult {
    public final JSONObject json;

    public JsonResult(JSONObject json) {
        this.json = json;
    }
}
