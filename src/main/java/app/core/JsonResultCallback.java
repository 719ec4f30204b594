/*
 * Casts each result to JSONObject and keeps nothing; any other non-null type throws
 * ClassCastException.
 */
package app.core;

import org.json.JSONObject;

public final class JsonResultCallback implements ResultCallback2 {
	@Override
	public final void onResult(Object object) {
		JSONObject result = (JSONObject) object;
	}
}
