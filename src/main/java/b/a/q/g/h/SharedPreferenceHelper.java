/*
 * Wraps one private SharedPreferences file holding the session, account data, selected group,
 * rules version, Wi-Fi setup choices and device list time. Setters use apply, so later reads see
 * new values at once while disk writes happen in the background. JSON values are stored as
 * strings.
 */
package b.a.q.g.h;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's preferences, all in one SharedPreferences file. The keys are the ones an earlier login
 * and setup leave behind.
 */
public class SharedPreferenceHelper {

    /**
     * WiFiSecurityUtil and LocalRulesUtils also open this file directly and keep their own keys in
     * it.
     */
    public static final String PREFERENCES_NAME = "smart_device_prefs";
    public static final String KEY_SESSION = "session";
    public static final String KEY_PRIVATE_KEY = "private_key";
    public static final String KEY_TRANSITION_FLAGS = "transition_flags";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_RULES_DB_VERSION = "rules_db_version";
    public static final String KEY_REMEMBER_WIFI = "remember_wifi_settings";
    public static final String KEY_WIFI_CREDENTIALS = "wifi_credentials";
    public static final String KEY_WIFI_CREDENTIALS_SAVED = "wifi_credentials_saved";
    public static final String KEY_HOME_ID = "home_id";
    public static final String KEY_DEVICE_LIST_TIME = "device_list_time";

    private final SharedPreferences preferences;

    public SharedPreferenceHelper(Context context) {
        preferences = preferences(context);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The stored session, or null when there is none. */
    public JSONObject getSession() {
        try {
            String session = preferences.getString(KEY_SESSION, null);
            // A missing session and an unparsable one both give null, so callers cannot tell them
            // apart.
            return session == null ? null : new JSONObject(session);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setSession(String session) {
        // Stored exactly as given; a string that is not a JSON object later reads back as null.
        preferences.edit().putString(KEY_SESSION, session).apply();
    }

    public String getPrivateKey() {
        return preferences.getString(KEY_PRIVATE_KEY, "");
    }

    public JSONObject getTransitionFlags() {
        try {
            // Falls back to an empty object when nothing is stored or the stored text is not a
            // JSON object.
            return new JSONObject(preferences.getString(KEY_TRANSITION_FLAGS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Stores the flags object that the call's arguments carry. */
    public void setTransitionFlags(JSONArray args) {
        // Only the first argument counts; when it is not an object, {} is stored and replaces any
        // earlier flags.
        JSONObject flags = args.optJSONObject(0);
        preferences.edit().putString(KEY_TRANSITION_FLAGS, flags == null ? "{}" : flags.toString()).apply();
    }

    public void setSelectedGroupId(String groupId) {
        preferences.edit().putString(KEY_GROUP_ID, groupId).apply();
    }

    public String getSelectedGroupId() {
        // An empty string means no group is selected, which is also what logout stores.
        return preferences.getString(KEY_GROUP_ID, "");
    }

    public void setRulesDbVersion(String version) {
        preferences.edit().putString(KEY_RULES_DB_VERSION, version).apply();
    }

    public String getRulesDbVersion() {
        // Defaults to "0" when no version has been stored.
        return preferences.getString(KEY_RULES_DB_VERSION, "0");
    }

    public boolean isRememberWifiSettings() {
        return preferences.getBoolean(KEY_REMEMBER_WIFI, false);
    }

    public void setRememberWifiSettings(boolean remember) {
        preferences.edit().putBoolean(KEY_REMEMBER_WIFI, remember).apply();
    }

    /** The home network of the last setup, as ssid|auth|password|encrypt|channel. */
    public String getStoredWifiCredentials() {
        // Empty when never stored; SetupUtil writes it only while remembering Wi-Fi is switched
        // on.
        return preferences.getString(KEY_WIFI_CREDENTIALS, "");
    }

    public void setStoredWifiCredentials(String credentials) {
        preferences.edit().putString(KEY_WIFI_CREDENTIALS, credentials).apply();
    }

    /** Whether a setup has saved the home network's credentials. */
    public void setWifiCredentialsSaved(boolean saved) {
        preferences.edit().putBoolean(KEY_WIFI_CREDENTIALS_SAVED, saved).apply();
    }

    public static void setHomeId(Context context, String homeId) {
        preferences(context).edit().putString(KEY_HOME_ID, homeId).apply();
    }

    /** When the device list was last fetched; 0 has it fetched again. */
    public static void setDeviceListTime(Context context, long time) {
        // AccountStateManager writes 0 here when the selected group changes.
        preferences(context).edit().putLong(KEY_DEVICE_LIST_TIME, time).apply();
    }

    /** Logout: forgets the session. */
    public void clearSession() {
        preferences.edit().remove(KEY_SESSION).apply();
    }

    /** Logout: forgets the account's private key and transition flags. */
    public void clearAccountData() {
        // Leaves the session, group, rules version and Wi-Fi settings in place; clearSession
        // removes the session separately.
        preferences.edit().remove(KEY_PRIVATE_KEY).remove(KEY_TRANSITION_FLAGS).apply();
    }
}
