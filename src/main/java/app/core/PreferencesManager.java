/*
 * Batches preference writes across several SharedPreferences files. putValue resolves a key to a
 * file name and a stored key through PreferenceResolver, then writes into a cached editor for that
 * file. Nothing is saved until applyAll calls apply on every cached editor. Each file gets one
 * editor, created on first use and reused afterwards.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PreferencesManager {

    /**
     * File name to its open Editor; pending edits build up here until applyAll.
     */
    public final Map editors = new HashMap();
    public final Context context;


    public PreferencesManager(Context context) {
        this.context = context;
    }

    public final SharedPreferences.Editor getEditor(String prefs) {
        if (!editors.containsKey(prefs)) {
            // Mode 0 is MODE_PRIVATE.
            editors.put(prefs, context.getSharedPreferences(prefs, 0).edit());
        }

        return (SharedPreferences.Editor) editors.get(prefs);
    }

    public final void applyAll() {
        Iterator iterator = editors.values().iterator();

        while (iterator.hasNext()) {
            ((SharedPreferences.Editor) iterator.next()).apply();
        }
    }

    public final boolean putValue(String key, Object value) {
        PreferenceTarget prefs;
        // Keys the resolver does not know return false, and nothing is written.
        if ((prefs = PreferenceResolver.resolve(context, key)) == null) {
            return false;
        } else {
            SharedPreferences.Editor editor = getEditor(prefs.fileName);
            if (value instanceof Integer) {
                editor.putInt(prefs.key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                editor.putLong(prefs.key, ((Long) value).longValue());
            } else if (value instanceof Double) {
                editor.putFloat(prefs.key, ((Double) value).floatValue());
            } else if (value instanceof Float) {
                editor.putFloat(prefs.key, ((Float) value).floatValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(prefs.key, ((Boolean) value).booleanValue());
            } else {
                // Other types, including null, return false; the editor for the file already
                // exists by then.
                if (!(value instanceof String)) {
                    return false;
                }

                editor.putString(prefs.key, (String) value);
            }

            return true;
        }
    }
}
