/*
 * Adds the ads id under "adsid" inside the JSON payload's "pii" object, getting or creating that
 * object. A null or empty id leaves the JSON unchanged. A JSONException is logged and not thrown.
 */
package app.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrustlessTokenWriter implements JsonConsumer {
    public final String adsId;

    public TrustlessTokenWriter(String adsId) {
        this.adsId = adsId;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject json = (JSONObject) obj;

        try {
            if (!TextUtils.isEmpty(this.adsId)) {
                JsonUtils.getOrCreateObject(json, "pii").put("adsid", this.adsId);
            }
        } catch (JSONException e) {
            AdLogger.logError("Failed putting trustless token.", e);
        }
    }
}
