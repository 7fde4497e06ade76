package com.vellatia.sdk.tk_logger_sdk.settings;

/**
 * Immutable key schema for the SharedPreferences
 *
 * @param <T> The type of the value associated with the key.
 */
@SuppressWarnings("unused")
public class PrefKey<T> {

    public static final PrefKey<Boolean> LAUNCHED_BEFORE = new PrefKey<>(
            "com.vellatia.sdk.launched_before", Boolean.class);

    public final String key;
    public final Class<T> valueType;

    public PrefKey(final String key, final Class<T> valueType) {
        this.key = key;
        this.valueType = valueType;
    }
}
