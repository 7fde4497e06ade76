/*
 * Uploads user events to the user endpoint, 20 per batch, and flushes without delay once a save
 * reports at least one stored row.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.text.TextUtils;

import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;
import com.vellatia.sdk.tk_logger_sdk.tracker.UserInfo;

public class UserService extends EventService {
    public UserService(TrackerSdk tracker) {
        super(tracker);
    }

    @Override
    public String getUrl() {
        UserInfo userInfo = tracker.userInfo;
        String host = userInfo.baseUrlString;

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // Debug mode selects the dev prefix, and the configured host then replaces "~".
        String url = userInfo.debugMode ? "https://etl-dev.~/v7/user" : "https://etl.~/v7/user";

        return url.replace("~", host);
    }

    @Override
    public int getUploadThreshold() {
        return 1;
    }

    @Override
    public int getBatchSize() {
        return 20;
    }

    @Override
    public String getTableName() {
        // The table name also names the two handler threads created for this service.
        return "tk_user";
    }

    @Override
    public String getEventType() {
        return "user";
    }
}
