/*
 * Sends behavior events to the event endpoint and uploads 20 per batch. A flush starts at once
 * when 20 are stored and after 15 s otherwise. Events whose name is disabled in the tracker's
 * remote settings are dropped from the payload. No upload is scheduled until a stored preference
 * flag, which defaults to false, is true.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.text.TextUtils;

import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;
import com.vellatia.sdk.tk_logger_sdk.tracker.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class BehaviorService extends EventService {
    public BehaviorService(TrackerSdk tracker) {
        super(tracker);
    }

    @Override
    public String getUrl() {
        UserInfo userInfo = tracker.userInfo;
        String host = userInfo.baseUrlString;

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // The configured host replaces the "~" in the template, and debug mode picks the dev
        // prefix.
        String url = userInfo.debugMode ? "https://etl-dev.~/v7/event" : "https://etl.~/v7/event";

        return url.replace("~", host);
    }

    @Override
    public int getUploadThreshold() {
        return 20;
    }

    @Override
    public int getBatchSize() {
        return 20;
    }

    @Override
    public String getTableName() {
        return "tk_behavior";
    }

    @Override
    public String getEventType() {
        return "behavior";
    }

    @Override
    public JSONArray filterEvents(JSONArray events) {
        JSONArray ret = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);

            String eventName = event.optString("event_name");
            // Only the upload payload is filtered. FlushHandler deletes every loaded id after a
            // successful send, so dropped events are removed too.
            if (tracker.remoteSettings.isEventEnabled(eventName)) {
                ret.put(event);
            }
        }

        return ret;
    }

    @Override
    public boolean isEnabled() {
        SharedPreferencesManager prefs = tracker.prefs;
        return SharedPreferencesManager.getWithDefault(
                "com.vellatia.sdk.fetch_setting_before", Boolean.FALSE, Boolean.class, prefs.prefs);
    }
}
