/*
 * Uploads monetization events to the mone endpoint in batches of 20. It sends every stored event
 * and schedules uploads whenever the tracker is started.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.text.TextUtils;

import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;
import com.vellatia.sdk.tk_logger_sdk.tracker.UserInfo;

public class MonetizationService extends EventService {
    public MonetizationService(TrackerSdk tracker) {
        super(tracker);
    }

    @Override
    public String getUrl() {
        UserInfo userInfo = tracker.userInfo;
        String host = userInfo.baseUrlString;

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // The host replaces "~". An empty host makes getUrl return null, which becomes the request
        // URL.
        String url = userInfo.debugMode ? "https://etl-dev.~/v7/mone" : "https://etl.~/v7/mone";

        return url.replace("~", host);
    }

    @Override
    public int getUploadThreshold() {
        // With a threshold of 1, any save whose returned count is 1 or more is flushed without
        // delay.
        return 1;
    }

    @Override
    public int getBatchSize() {
        return 20;
    }

    @Override
    public String getTableName() {
        return "tk_monetization";
    }

    @Override
    public String getEventType() {
        return "monetization";
    }
}
