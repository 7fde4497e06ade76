/*
 * Typed handle for one SharedPreferences entry, where name is the stored key and type picks the
 * getter that PreferenceHelper.getValue uses. The constants list the SDK's keys under one shared
 * prefix, and all of them are String except archiveSynced.
 */
package com.vellatia.sdk.userservice;

public class PrefKey<T> {
    public final String name;
    public final Class<T> type;

    public PrefKey(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public static final PrefKey<String> userId = new PrefKey<>("com.vellatia.sdk.user_service.user_id", String.class);
    public static final PrefKey<String> originalUserId = new PrefKey<>("com.vellatia.sdk.user_service.original_user_id", String.class);
    public static final PrefKey<String> userInfo = new PrefKey<>("com.vellatia.sdk.user_service.user_info", String.class);
    public static final PrefKey<String> userEnv = new PrefKey<>("com.vellatia.sdk.user_service.user_env", String.class);
    public static final PrefKey<String> beforeLoginUserInfo = new PrefKey<>("com.vellatia.sdk.user_service.before_login_user_info", String.class);
    public static final PrefKey<String> deviceToken = new PrefKey<>("com.vellatia.sdk.user_service.device_token", String.class);
    public static final PrefKey<String> archiveSummary = new PrefKey<>("com.vellatia.sdk.user_service.archive_summary", String.class);
    /**
     * Being Boolean, getValue reads this with getBoolean, so it must be stored through putValue
     * with a Boolean value.
     */
    public static final PrefKey<Boolean> archiveSynced = new PrefKey<>("com.vellatia.sdk.user_service.archive_synced", Boolean.class);
}
