/*
 * Keeps SDK settings in a private SharedPreferences file plus an in-memory map that starts as a
 * copy of that file. applyRemoteSettings merges a remote JSON object into both the map and the
 * file under one lock, and restarts the heartbeat when the interval changes. getHeartbeatInterval
 * and isEventEnabled read only the map and do not take the lock.
 */
package com.vellatia.sdk.tk_logger_sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages SDK settings including remote configuration and preference handling.
 *
 */
public class SettingsManager {

    private static final String TAG = "SettingsManager";
    private static final String PREFS_NAME = "com.vellatia.sdk";
    /**
     * Prefixes every key this class writes, so the heartbeat is stored as
     * "com.vellatia.sdk.logger.sdk_heartbeat_interval".
     */
    private static final String PREFS_KEY_ROOT = "com.vellatia.sdk.logger.";

    /**
     * These names are both the field names looked up in the remote JSON and, once prefixed, parts
     * of the stored keys.
     */
    private static final String HEARTBEAT_KEY = "sdk_heartbeat_interval";
    private static final String EVENTS_CONFIG_KEY = "sdk_behaviour_events_config";
    private static final String EVENT_ENABLED_KEY = "sdk_behaviour_events_enabled";
    private static final String EVENT_FORCE_DISABLED_KEY = "sdk_behaviour_events_force_disabled";

    public final TrackerSdk sdk;
    public final SharedPreferences prefs;
    public final Object lock = new Object();
    /**
     * Seeded from the preference file and updated alongside every write in applyRemoteSettings, so
     * reads never touch the file.
     */
    public final Map<String, Object> settingsCache;

    /**
     * Creates a new SettingsManager instance.
     *
     * @param sdk The TrackerSdk instance managing settings
     */
    public SettingsManager(final TrackerSdk sdk) {
        this.sdk = sdk;
        this.prefs = sdk.getContext().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        // Copying getAll into a HashMap gives a map that can be changed; stored values keep their
        // types, such as Integer and Boolean.
        this.settingsCache = new HashMap<>(this.prefs.getAll());
    }

    /**
     * Applies remote settings to local configuration.
     *
     * @param remoteSettings JSON object containing remote settings
     */
    public void applyRemoteSettings(final JSONObject remoteSettings) {
        synchronized (lock) {
            // One editor collects every change from this call, and the single apply at the end
            // writes them together.
            final SharedPreferences.Editor editor = prefs.edit();

            final Iterator<String> keys = remoteSettings.keys();
            while (keys.hasNext()) {
                final String key = keys.next();

                if (HEARTBEAT_KEY.equals(key)) {
                    // A missing or non-numeric remote value becomes -1; if the cached interval is
                    // already 60 and the remote one is 60, nothing is written and the heartbeat is
                    // not restarted.
                    final int previous = getHeartbeatInterval();
                    final int current = remoteSettings.optInt(key, -1);
                    if (previous == current) {
                        continue;
                    }
                    final String cacheKey = PREFS_KEY_ROOT + HEARTBEAT_KEY;
                    settingsCache.put(cacheKey, current);
                    editor.putInt(cacheKey, current);
                    // The restart happens before apply runs, but the cache already holds the new
                    // value.
                    this.sdk.heartbeatScheduler.restartHeartbeat(current);
                }

                if (EVENTS_CONFIG_KEY.equals(key)) {
                    final JSONObject eventsConfig = remoteSettings.optJSONObject(EVENTS_CONFIG_KEY);
                    // The value under this key is expected to be an object that maps event names
                    // to objects holding the two flag fields.
                    final Iterator<String> eventNames = eventsConfig.keys();
                    while (eventNames.hasNext()) {
                        final String event = eventNames.next();
                        final JSONObject currentEvent = eventsConfig.optJSONObject(event);

                        // With event "click" this gives
                        // "com.vellatia.sdk.logger.sdk_behaviour_events_enabled_click".
                        final String eventEnabledKey = buildSettingKey(EVENT_ENABLED_KEY, event);
                        final String eventDisabledKey = buildSettingKey(EVENT_FORCE_DISABLED_KEY, event);
                        // Both flags read as false when the remote event object lacks them.
                        final boolean isEventEnabled = currentEvent.optBoolean(EVENT_ENABLED_KEY);
                        final boolean isEventDisabled = currentEvent.optBoolean(EVENT_FORCE_DISABLED_KEY);

                        // The enabled flag is stored only the first time an event is seen; later
                        // remote values never replace a cached one.
                        if (!settingsCache.containsKey(eventEnabledKey)) {
                            settingsCache.put(eventEnabledKey, isEventEnabled);
                            editor.putBoolean(eventEnabledKey, isEventEnabled);
                        }

                        // The force-disabled flag is overwritten unless it is already true, so
                        // once it is set true it stays true: a cached true with a remote false is
                        // kept.
                        if (!settingsCache.containsKey(eventDisabledKey)
                                || !(Boolean) settingsCache.get(eventDisabledKey)) {
                            settingsCache.put(eventDisabledKey, isEventDisabled);
                            editor.putBoolean(eventDisabledKey, isEventDisabled);
                        }
                    }
                }
            }
            // The cache already holds the new values, so the getters see them before the
            // asynchronous disk write finishes.
            editor.apply();
        }
    }

    /**
     * Gets the current heartbeat interval from settings.
     *
     * @return The heartbeat interval, or -1 if not set or error occurs
     */
    public int getHeartbeatInterval() {
        int result = -1;
        Object interval = settingsCache.get(PREFS_KEY_ROOT + HEARTBEAT_KEY);
        try {
            if (interval != null) {
                // The cast unboxes an Integer; any other stored type throws ClassCastException,
                // which is caught, so -1 is returned.
                result = (int) interval;
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "heartbeat setting  is error.", ex);
        }

        return result;
    }

    public final String buildSettingKey(final String prefix, final String eventName) {
        return PREFS_KEY_ROOT + prefix + "_" + eventName;
    }

    /**
     * Checks if a specific tracking event is enabled.
     *
     * @param eventName The name of the event to check
     * @return true if the event is enabled, false if disabled
     */
    public boolean isEventEnabled(final String eventName) {
        // An event with neither flag stored counts as enabled.
        boolean result = true;

        try {
            String forceDisabledKey = buildSettingKey(EVENT_FORCE_DISABLED_KEY, eventName);
            Object forceDisabled = settingsCache.get(forceDisabledKey);
            if (forceDisabled != null) {
                // A force-disabled value of true wins over everything else and skips the enabled
                // lookup.
                result = !(boolean) forceDisabled;
            }

            if (result) {
                String eventEnabledKey = buildSettingKey(EVENT_ENABLED_KEY, eventName);
                Object eventEnabled = settingsCache.get(eventEnabledKey);

                if (eventEnabled != null) {
                    result = (boolean) eventEnabled;
                }
            } else {
                result = false;
            }
        } catch (Exception ex) {
            // If the first cast fails, result is still true, so a bad stored type reads as
            // enabled.
            Logger.logError(TAG, eventName + " event setting is error.", ex);
        }
        return result;
    }
}
