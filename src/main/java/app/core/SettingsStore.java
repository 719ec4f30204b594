/*
 * Wraps two key-value stores behind typed getter and setter pairs for app settings. Most keys are
 * string resources, resolved through the `Context` on every call and stored in `prefs`. A group of
 * fixed literal keys (`HISTORY_TAG`, `PLATINUM_TAG`, `LICENSELK`, `P_AUTO_MEASURE` and the
 * `ADMOB_ID` family) goes to `appPrefs` instead, while `lastVersion` is a literal key kept in
 * `prefs`. Numeric thresholds and intervals are stored as strings, so callers must parse them. No
 * method caches a value: every read and write goes straight to the backing store.
 */
package app.core;

import android.content.Context;

import com.garteno.heartrate.R;

public class SettingsStore {
    /**
     * Used only to turn resource ids into key strings; it must stay usable for as long as any
     * accessor is called, since keys are looked up anew each time.
     */
    public Context context;

    /**
     * Main store for every resource-keyed setting, for the literal `lastVersion` key, and for any
     * raw key passed to `enableFlag`.
     */
    public KeyValueStore prefs;
    /**
     * Second store, addressed only through fixed literal keys; entries kept here are not seen by
     * `hasSetting`, which queries `prefs` alone.
     */
    public AppKeyStore appPrefs;

    /**
     * Keeps the three references as given, without checks; all three must be non-null before any
     * accessor runs, because each accessor dereferences them directly.
     */
    public SettingsStore(Context context, KeyValueStore prefs, AppKeyStore appPrefs) {
        this.context = context;
        this.prefs = prefs;
        this.appPrefs = appPrefs;
    }

    public boolean isHardwareSensorEnable() {
        // The key comes from a string resource on each call, so changing that resource's text
        // changes which stored entry is read; `true` is passed as the default.
        return prefs.getBoolean(context.getString(R.string.settings_key_hardware_sensor_enable), true);
    }

    public void setHardwareSensorEnable(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_hardware_sensor_enable), v);
    }

    public String getMeasureSource() {
        // The measure source is kept as a string code, with `"0"` passed as the default; callers
        // compare or parse the text themselves.
        return prefs.getString(context.getString(R.string.settings_key_measure_source), "0");
    }

    public void setMeasureSource(String v) {
        prefs.putString(context.getString(R.string.settings_key_measure_source), v);
    }

    public boolean isHrmSensor() {
        return prefs.getBoolean(context.getString(R.string.settings_key_hrm_sensor), false);
    }

    public void setHrmSensor(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_hrm_sensor), v);
    }

    public boolean isGraphEnable() {
        return prefs.getBoolean(context.getString(R.string.settings_key_graph_enable), true);
    }

    public boolean isProgressEnable() {
        return prefs.getBoolean(context.getString(R.string.settings_key_progress_enable), true);
    }

    public String getHighHr() {
        // The high and low heart-rate limits are strings with defaults `"120"` and `"50"`; nothing
        // here parses them or checks that low stays below high.
        return prefs.getString(context.getString(R.string.settings_key_high_hr), "120");
    }

    public void setHighHr(String v) {
        prefs.putString(context.getString(R.string.settings_key_high_hr), v);
    }

    public String getLowHr() {
        return prefs.getString(context.getString(R.string.settings_key_low_hr), "50");
    }

    public void setLowHr(String v) {
        prefs.putString(context.getString(R.string.settings_key_low_hr), v);
    }

    public boolean isRateEnable() {
        return prefs.getBoolean(context.getString(R.string.settings_key_rate_enable), false);
    }

    public void setRateEnable(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_rate_enable), v);
    }

    public boolean isAutoSave() {
        return prefs.getBoolean(context.getString(R.string.settings_key_auto_save), true);
    }

    public boolean isAutoStop() {
        return prefs.getBoolean(context.getString(R.string.settings_key_auto_stop), true);
    }

    public String getAutoStopInterval() {
        // The auto-stop interval is stored as text with default `"15"`; its unit is decided by
        // whichever caller parses it.
        return prefs.getString(context.getString(R.string.settings_key_auto_stop_interval), "15");
    }

    public void setAutoStopInterval(String v) {
        prefs.putString(context.getString(R.string.settings_key_auto_stop_interval), v);
    }

    public boolean isAutoOpenHistory() {
        return prefs.getBoolean(context.getString(R.string.settings_key_auto_open_history), false);
    }

    public boolean isUseFlash() {
        return prefs.getBoolean(context.getString(R.string.settings_key_use_flash), true);
    }

    public boolean isVibrate() {
        return prefs.getBoolean(context.getString(R.string.settings_key_vibrate), false);
    }

    public long getFirstLaunch() {
        // `0` is passed as the default, so a stored `0` and a missing entry read the same here;
        // `hasSetting` with the resolved key tells them apart.
        return prefs.getLong(context.getString(R.string.settings_key_first_launch), 0);
    }

    public void setFirstLaunch(long v) {
        prefs.putLong(context.getString(R.string.settings_key_first_launch), v);
    }

    //History Tag Start Here
    public boolean isHistoryTag() {
        // A literal key in `appPrefs`, not a resource key in `prefs`, so editing string resources
        // leaves this entry untouched.
        return appPrefs.getBoolean("HISTORY_TAG", false);
    }

    public void setHistoryTag(boolean v) {
        appPrefs.putBoolean("HISTORY_TAG", v);
    }
    //History Tag End Here

    //Flag Utils
    public void enableFlag(String key) {
        // The key is used exactly as given, not resolved from resources, and this method only ever
        // writes `true`.
        prefs.putBoolean(key, true);
    }
    //Flag Utils

    public boolean isHrmSensorCheckV1() {
        // The check flag defaults to `false`; its key resource is separate from the plain HRM
        // sensor key, so the two are stored independently.
        return prefs.getBoolean(context.getString(R.string.settings_key_hrm_sensor_check_v1), false);
    }

    public void setHrmSensorCheckV1(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_hrm_sensor_check_v1), v);
    }

    public String getWearAccuracy() {
        // Wear accuracy is a string code with `"2"` passed as the default.
        return prefs.getString(context.getString(R.string.settings_key_wear_accuracy), "2");
    }

    public void setWearAccuracy(String v) {
        prefs.putString(context.getString(R.string.settings_key_wear_accuracy), v);
    }

    public String getAutoUpdateInterval() {
        // The auto-update interval is text with default `"180"`, parsed by callers like the other
        // interval strings.
        return prefs.getString(context.getString(R.string.settings_key_auto_update_interval), "180");
    }

    public void setAutoUpdateInterval(String v) {
        prefs.putString(context.getString(R.string.settings_key_auto_update_interval), v);
    }

    //License Start Here
    public boolean isPlatinumTag() {
        // Both license-related flags live in `appPrefs` under literal keys and pass `false` as the
        // default.
        return appPrefs.getBoolean("PLATINUM_TAG", false);
    }

    public void setPlatinumTag(boolean v) {
        appPrefs.putBoolean("PLATINUM_TAG", v);
    }

    public boolean isLicenseLk() {
        return appPrefs.getBoolean("LICENSELK", false);
    }

    public void setLicenseLk(boolean v) {
        appPrefs.putBoolean("LICENSELK", v);
    }
    //License End Here

    public boolean hasSetting(String key) {
        // The key must already be a resolved string, for example from `context.getString` on a
        // settings resource; keys held only in `appPrefs` are not found here.
        return prefs.contains(key);
    }

    public boolean isGoogleFitLog() {
        return prefs.getBoolean(context.getString(R.string.settings_key_google_fit_log), false);
    }

    public void setGoogleFitLog(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_google_fit_log), v);
    }

    public boolean isHrmSensorN4() {
        return prefs.getBoolean(context.getString(R.string.settings_key_hrm_sensor_n4), false);
    }

    public void setHrmSensorN4(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_hrm_sensor_n4), v);
    }

    public void setShowNativeAdmobFirst(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_show_native_admob_first), v);
    }

    public boolean isWearIndependentMode() {
        // Passes `true` as the default, unlike most boolean settings in this class, which pass
        // `false`.
        return prefs.getBoolean(context.getString(R.string.settings_key_wear_independent_mode), true);
    }

    //Admob
    public boolean isUseBackupAdsId() {
        return prefs.getBoolean(context.getString(R.string.settings_key_use_backup_ads_id), false);
    }

    public void setUseBackupAdsId(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_use_backup_ads_id), v);
    }
    //Admob

    public void setWearIndependentMode(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_wear_independent_mode), v);
    }

    public long getReminderTime() {
        // `-1` is passed as the default, so callers can tell an unset reminder time from a stored
        // `0`.
        return prefs.getLong(context.getString(R.string.settings_key_reminder_time), -1);
    }

    public void setReminderTime(long v) {
        prefs.putLong(context.getString(R.string.settings_key_reminder_time), v);
    }

    public boolean isReminder() {
        return prefs.getBoolean(context.getString(R.string.settings_key_reminder), false);
    }

    public void setReminder(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_reminder), v);
    }

    public boolean isAskSetReminder() {
        // This resource is named `settings_ask_set_reminder`, without the `settings_key_` prefix
        // most keys here use, as is `settings_multi_cam`; keep the exact name when editing.
        return prefs.getBoolean(context.getString(R.string.settings_ask_set_reminder), false);
    }

    public void setAskSetReminder(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_ask_set_reminder), v);
    }

    public boolean isAdsEnable() {
        return prefs.getBoolean(context.getString(R.string.settings_key_ads_enable), false);
    }

    public boolean isAutoMeasure() {
        // The auto-measure flag sits in `appPrefs` under a literal key, so it is separate from the
        // `prefs` settings resolved from resources.
        return appPrefs.getBoolean("P_AUTO_MEASURE", false);
    }

    public void setAutoMeasure(boolean v) {
        appPrefs.putBoolean("P_AUTO_MEASURE", v);
    }

    public void setUpdateHistory(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_update_history), v);
    }

    public boolean isUpdateHistory() {
        return prefs.getBoolean(context.getString(R.string.settings_key_update_history), false);
    }

    public void setUpdateLast(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_update_last), v);
    }

    public void setShowWearMessage(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_show_wear_message), v);
    }

    public boolean isShowWearMessage() {
        return prefs.getBoolean(context.getString(R.string.settings_key_show_wear_message), false);
    }

    public boolean isSimpleMode() {
        return prefs.getBoolean(context.getString(R.string.settings_key_simple_mode), false);
    }

    public void setSimpleMode(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_simple_mode), v);
    }

    public int getLastVersion() {
        // A literal key in `prefs` with default `0`; the getter and setter must keep the same
        // spelling, or the stored version reads back as `0`.
        return prefs.getInt("lastVersion", 0);
    }

    public void setLastVersion(int v) {
        prefs.putInt("lastVersion", v);
    }

    public void setAdsEnable(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_ads_enable), v);
    }

    public void setAdmobId(String s) {
        // The ID setters write literal keys into `appPrefs`, not into `prefs` under resource keys.
        appPrefs.putString("ADMOB_ID", s);
    }

    public String getAdmobId() {
        // Returns the string `"none"`, not null, when nothing is stored, so callers can compare
        // against that marker.
        return appPrefs.getString("ADMOB_ID", "none");
    }

    public void setAdmobIdNative(String s) {
        // Only writers exist here for the native IDs; reading them back means querying `appPrefs`
        // with the same literal key.
        appPrefs.putString("ADMOB_ID_NATIVE", s);
    }

    public void setAdmobIdNativeSmall(String s) {
        appPrefs.putString("ADMOB_ID_NATIVE_SMALL", s);
    }

    public void setSerial(String s) {
        // The serial is written under a resource key in `prefs`, unlike the ID strings, which go
        // to `appPrefs`.
        prefs.putString(context.getString(R.string.settings_key_serial), s);
    }

    public boolean isOpenAds() {
        return prefs.getBoolean(context.getString(R.string.settings_key_open_ads), false);
    }

    public void setOpenAds(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_open_ads), v);
    }

    public boolean isGettingStartedWasShow() {
        return prefs.getBoolean(context.getString(R.string.settings_key_getting_started_was_show), false);
    }

    public void setGettingStartedWasShow(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_getting_started_was_show), v);
    }

    public boolean isGettingStartedWasShowCam() {
        return prefs.getBoolean(context.getString(R.string.settings_key_getting_started_was_show_cam), false);
    }

    public void setGettingStartedWasShowCam(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_getting_started_was_show_cam), v);
    }

    public boolean isMultiCam() {
        return prefs.getBoolean(context.getString(R.string.settings_multi_cam), false);
    }

    public void setMultiCam(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_multi_cam), v);
    }

    public void setPromoAllocationFacebookAds(int v) {
        prefs.putInt(context.getString(R.string.settings_key_promo_allocation_facebook_ads), v);
    }

    public boolean isGoogleFitNew() {
        return prefs.getBoolean(context.getString(R.string.settings_key_google_fit_new), false);
    }

    public void setGoogleFitNew(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_google_fit_new), v);
    }

    public long getLastShowOpenAds() {
        // Passes `0` as the default, so a missing entry and a stored `0` read the same.
        return prefs.getLong(context.getString(R.string.settings_key_last_show_open_ads), 0);
    }

    public void setLastShowOpenAds(long v) {
        prefs.putLong(context.getString(R.string.settings_key_last_show_open_ads), v);
    }

    public long getResultShowAds() {
        // Passes `1` as the default rather than `0`, so a fresh install reads `1` here.
        return prefs.getLong(context.getString(R.string.settings_key_result_show_ads), 1);
    }

    public void setResultShowAds(long v) {
        prefs.putLong(context.getString(R.string.settings_key_result_show_ads), v);
    }

    public void setTimeAdsFullBreak(long v) {
        prefs.putLong(context.getString(R.string.settings_key_time_ads_full_break), v);
    }

    public long getTimeAdsFullBreak() {
        // Passes `10` as the default; the unit is left to the callers that use it.
        return prefs.getLong(context.getString(R.string.settings_key_time_ads_full_break), 10);
    }

    public boolean isShowAdsCondition() {
        return prefs.getBoolean(context.getString(R.string.settings_key_show_ads_condition), false);
    }

    public boolean isGettingStartedWasShowWear() {
        return prefs.getBoolean(context.getString(R.string.settings_key_getting_started_was_show_wear), false);
    }

    public void setGettingStartedWasShowWear(boolean v) {
        prefs.putBoolean(context.getString(R.string.settings_key_getting_started_was_show_wear), v);
    }

    public void setPromoApiLastUpdate(long v) {
        prefs.putLong(context.getString(R.string.settings_key_promo_api_last_update), v);
    }

    public long getPromoApiLastUpdate() {
        // Passes `0` as the default, like `getLastShowOpenAds`, so callers cannot tell "never
        // updated" from a stored `0`.
        return prefs.getLong(context.getString(R.string.settings_key_promo_api_last_update), 0);
    }

    public void setAdmobIdFull(String s) {
        appPrefs.putString("ADMOB_ID_FULL", s);
    }

    public String getAdmobIdFull() {
        // Uses the same `"none"` default and the same `appPrefs` store as `getAdmobId`.
        return appPrefs.getString("ADMOB_ID_FULL", "none");
    }

    public void setLastGraphZoomLevelX(float v) {
        // Both zoom levels are written as floats under resource keys; this class has only the
        // writers for them.
        prefs.putFloat(context.getString(R.string.settings_key_last_graph_zoom_level_x), v);
    }

    public void setLastGraphZoomLevelY(float v) {
        prefs.putFloat(context.getString(R.string.settings_key_last_graph_zoom_level_y), v);
    }
}
