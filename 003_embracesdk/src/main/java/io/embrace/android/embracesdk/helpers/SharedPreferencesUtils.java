/*
 * Wraps one shared preferences file that is private to the app and is looked up through the given
 * context on every call. Each getter returns its default when the key is absent, and each setter
 * stores with apply(), so a following read sees the value at once while the disk write finishes in
 * the background.
 */
package io.embrace.android.embracesdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the SDK's values in its own shared preferences file.
 */
public final class SharedPreferencesUtils {

    /**
     * Every value is read from and written to the file with this name, so renaming it leaves
     * earlier values unreachable.
     */
    private static final String PREFERENCES_NAME = "io.embrace.android.embracesdk";

    private SharedPreferencesUtils() {
    }

    /**
     * The platform keeps one instance per file name within the process, so the repeated lookup on
     * each call does not reload the file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key) {
        // Returns null both for a missing key and for one stored as null.
        return preferences(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        // Putting a null value removes the key, so a later get returns null.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    /**
     * @return a copy of the stored set, which callers may change, or the default
     */
    public static Set<String> getArrayPreference(Context context, String key, Set<String> defaultValue) {
        Set<String> value = preferences(context).getStringSet(key, null);
        // The platform's own set must not be changed, hence the copy; a stored empty set yields an
        // empty copy, not the default.
        return value != null ? new HashSet<>(value) : defaultValue;
    }

    public static void setArrayPreference(Context context, String key, Set<String> value) {
        preferences(context).edit().putStringSet(key, value).apply();
    }
}
