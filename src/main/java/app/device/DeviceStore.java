/*
 * Holds process-wide static state: the context passed to init, a channel id, and the "DEVICE_SP"
 * preferences file used as a string store. init must run before putString or getString, or
 * preferences is null. Each init moves three keys out of the older "GLOBAL_SP" file.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DeviceStore {
    public static String channelId;
    public static final String DEVICE_ID_KEY = "__deviceId__";
    public static final String UNIQUE_ID_KEY = "UNIQUE_DEVICE_ID";
    public static final String CHANNEL_KEY = "CHANNEL_QID";
    private static final String DEVICE_SP_NAME = "DEVICE_SP";
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    private static SharedPreferences preferences;

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Stores the given context itself, not its application context, in appContext. Migration
     * reruns on every init, but it is a no-op once the old keys are gone.
     */
    public static void init(Context context, String channelId) {
        DeviceStore.appContext = context;
        DeviceStore.channelId = channelId;
        SharedPreferences oldPreferences = context.getApplicationContext().getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
        preferences = context.getApplicationContext().getSharedPreferences(DEVICE_SP_NAME, Context.MODE_PRIVATE);

        migrate(CHANNEL_KEY, oldPreferences, preferences);
        migrate(UNIQUE_ID_KEY, oldPreferences, preferences);
        migrate(DEVICE_ID_KEY, oldPreferences, preferences);
    }

    public static String getString(String key) {
        // A missing key returns an empty string, so callers cannot tell it apart from a stored
        // empty value.
        return preferences.getString(key, "");
    }

    /**
     * Copies only non-empty values, overwriting the target's value, then deletes the key from the
     * source so a later call finds nothing to move.
     */
    public static void migrate(String key, SharedPreferences from, SharedPreferences to) {
        String value = from.getString(key, "");
        if (!TextUtils.isEmpty(value)) {
            to.edit().putString(key, value).apply();
            from.edit().remove(key).apply();
        }
    }
}
