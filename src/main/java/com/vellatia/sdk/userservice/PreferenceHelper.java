/*
 * Typed access to one private SharedPreferences file. putValue picks the setter from the runtime
 * class of the value, while getValue picks the getter from the key's declared type. A value
 * therefore reads back only if it was stored as the same kind.
 */
package com.vellatia.sdk.userservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import com.vellatia.sdk.core.SdkCore;

import java.util.Set;

public final class PreferenceHelper {
    public final SharedPreferences preferences;

    /**
     * Reads from the preferences passed in, not the field. It returns defaultValue when the key is
     * absent, the type is unsupported, or the stored value is of another kind, since that getter
     * throws and the exception is caught. Integer and Long keys accept the other numeric default,
     * so an Integer key with default 5L calls getInt(key, 5).
     */
    public <T> T getValue(PrefKey<T> key, T defaultValue, SharedPreferences preferences) {
        String preferenceKey = key.name;
        Class<T> type = key.type;
        T returnValue = defaultValue;
        Object preferenceValue;
        // Allows disk reads under StrictMode for this thread; because the catch swallows
        // everything, the old policy is always restored afterwards.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            if (preferences.contains(preferenceKey)) {
                if (Boolean.class.equals(type)) {
                    preferenceValue = defaultValue != null
                            ? preferences.getBoolean(preferenceKey, (Boolean) defaultValue)
                            : preferences.getBoolean(preferenceKey, false);
                } else if (Float.class.equals(type)) {
                    preferenceValue = defaultValue != null
                            ? preferences.getFloat(preferenceKey, (Float) defaultValue)
                            : preferences.getFloat(preferenceKey, 0.0f);
                } else if (Integer.class.equals(type)) {
                    preferenceValue = defaultValue != null
                            ? preferences.getInt(preferenceKey, defaultValue.getClass().equals(Long.class) ? ((Long)defaultValue).intValue() : (Integer) defaultValue)
                            : preferences.getInt(preferenceKey, 0);
                } else if (Long.class.equals(type)) {
                    preferenceValue = defaultValue != null
                            ? preferences.getLong(preferenceKey, defaultValue.getClass().equals(Integer.class) ? ((Integer)defaultValue).longValue() : (Long) defaultValue)
                            : preferences.getLong(preferenceKey, 0L);
                } else if (String.class.equals(type)) {
                    preferenceValue = preferences.getString(preferenceKey, (String) defaultValue);
                } else if (Set.class.isAssignableFrom(type)) {
                    //noinspection unchecked
                    preferenceValue = preferences.getStringSet(preferenceKey, (Set<String>) defaultValue);
                } else {
                    preferenceValue = defaultValue;
                }

                if (preferenceValue != null) {
                    // A cast failure is caught as well, and the method returns defaultValue.
                    returnValue = type.cast(preferenceValue);
                }

            }

        } catch (Throwable t) {

        }

        StrictMode.setThreadPolicy(oldPolicy);

        return returnValue;

    }


    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public PreferenceHelper(SdkCore sdkCore) {
        this.preferences = sdkCore.getContext()
                .getSharedPreferences("com.vellatia.sdk.userservice", Context.MODE_PRIVATE);
    }

    /**
     * A null or unsupported value writes nothing and leaves any stored value in place. apply makes
     * the value visible in memory at once and writes it to disk in the background.
     */
    public <T> void putValue(PrefKey<T> key, T value) {
        boolean persist = true;

        final SharedPreferences preferences = this.preferences;
        final String preferenceKey = key.name;

        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(preferenceKey, (Boolean) value);

        } else if (value instanceof Float) {
            editor.putFloat(preferenceKey, (Float) value);

        } else if (value instanceof Integer) {
            editor.putInt(preferenceKey, (Integer) value);

        } else if (value instanceof Long) {
            editor.putLong(preferenceKey, (Long) value);

        } else if (value instanceof String) {
            editor.putString(preferenceKey, (String) value);

        } else if (value instanceof Set) {
            //noinspection unchecked
            editor.putStringSet(preferenceKey, (Set<String>) value);

        } else {
            // Unsupported type: nothing is written
            persist = false;

        }

        if (persist) {
            editor.apply();
        }


    }

}
