package com.vellatia.sdk.tk_logger_sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;

import java.util.Set;

/**
 * Manages SharedPreferences storage with type-safe operations.
 *
 */
public final class SharedPreferencesManager {

    private static final String TAG = "SharedPreferencesManager";

    public static SharedPreferences defaultPrefs;

    public final SharedPreferences prefs;

    /**
     * Constructs a SharedPreferencesManager with the provided TrackerSdk instance.
     *
     * @param sdk The TrackerSdk instance
     */
    public SharedPreferencesManager(final TrackerSdk sdk) {
        this.prefs = sdk.getContext().getSharedPreferences(
                "com.vellatia.sdk.preferences.logger",
                Context.MODE_PRIVATE);
    }

    /**
     * Retrieves a value from SharedPreferences based on the provided key and type.
     * @param prefKey The key for the SharedPreferences entry
     * @param defaultValue The default value to return if no value is found
     * @param <T> The type of the value to retrieve
     * @return The retrieved value or the default value if not found
     */
    public <T> T getValue(final PrefKey<T> prefKey, final T defaultValue) {
        return getWithDefault(prefKey.key, defaultValue, prefKey.valueType, this.prefs);
    }

    /**
     * Saves a value in SharedPreferences.
     *
     * @param key The key for the SharedPreferences entry
     * @param value The value to save (supports Boolean, Float, Integer, Long, String, and Set)
     * @param sharedPrefs The SharedPreferences instance to write to
     * @param editor Not used; a new editor is always created from sharedPrefs
     * @param <T> The type of the value to save
     */
    public static <T> void putValue(
            final String key,
            final T value,
            final SharedPreferences sharedPrefs,
            final SharedPreferences.Editor editor) {
        final SharedPreferences.Editor ed = sharedPrefs.edit();

        boolean persistable = true;

        if (value instanceof Boolean) {
            ed.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            ed.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            ed.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            ed.putLong(key, (Long) value);
        } else if (value instanceof String) {
            ed.putString(key, (String) value);
        } else if (value instanceof Set) {
            ed.putStringSet(key, (Set<String>) value);
        } else {
            persistable = false;
            if (Logger.debug) {
                Log.w(TAG, "Unable to put default value of invalid type: " + value);
            }
        }

        if (persistable) {
            ed.apply();
        }
    }

    /**
     * Retrieves a value from SharedPreferences with type safety.
     *
     * @param prefKey The key for the SharedPreferences entry
     * @param defaultValue The default value to return if no value is found or an error occurs
     * @param valueType The expected type of the value
     * @param sharedPrefs The SharedPreferences instance to use
     * @param <T> The type of the value to retrieve
     * @return The retrieved value or the default value if not found or an error occurs
     */
    @SuppressWarnings("unchecked")
    public static <T> T getWithDefault(final String prefKey,
                                       final T defaultValue,
                                       final Class<?> valueType,
                                       final SharedPreferences sharedPrefs) {
        final StrictMode.ThreadPolicy appPolicy = StrictMode.allowThreadDiskReads();
        try {

            if (!sharedPrefs.contains(prefKey)) {
                return defaultValue;
            }

            Object result = null;

            if (Boolean.class.equals(valueType)) {
                result = defaultValue != null
                        ? sharedPrefs.getBoolean(prefKey, (Boolean) defaultValue)
                        : sharedPrefs.getBoolean(prefKey, false);

            } else if (Float.class.equals(valueType)) {
                result = defaultValue != null
                        ? sharedPrefs.getFloat(prefKey, (Float) defaultValue)
                        : sharedPrefs.getFloat(prefKey, 0.0f);

            } else if (Integer.class.equals(valueType)) {
                result = defaultValue != null
                        ? sharedPrefs.getInt(prefKey,
                        defaultValue.getClass().equals(Long.class)
                                ? ((Long) defaultValue).intValue() : (Integer) defaultValue)
                        : sharedPrefs.getInt(prefKey, 0);

            } else if (Long.class.equals(valueType)) {
                result = defaultValue != null
                        ? sharedPrefs.getLong(prefKey,
                        defaultValue.getClass().equals(Integer.class)
                                ? ((Integer) defaultValue).longValue() : (Long) defaultValue)
                        : sharedPrefs.getLong(prefKey, 0L);

            } else if (String.class.equals(valueType)) {
                result = sharedPrefs.getString(prefKey, (String) defaultValue);

            } else if (Set.class.isAssignableFrom(valueType)) {
                result = sharedPrefs.getStringSet(prefKey, (Set<String>) defaultValue);

            } else {
                result = defaultValue;
            }

            if (result != null) {
                return (T) valueType.cast(result);
            }
            return defaultValue;
        } catch (final Throwable throwable) {
            Logger.logError(TAG, "Error getting defaultValue for key: " + prefKey, throwable);
            return defaultValue;
        } finally {
            StrictMode.setThreadPolicy(appPolicy);
        }
    }
}
