/*
 * Holds mutable user and attribution fields that TrackService copies into events. The ad mediation
 * value starts as "unknown", and the device id getter falls back to shared preferences.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.text.TextUtils;

import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;

public class UserInfo {
    public String userId;
    public String userGroup;
    public String registerVersion;
    public Long registerTime;
    public String baseUrlString;
    public String appsflyerDeviceId;
    public String adjustDeviceId;
    public boolean debugMode;
    public String adMediation;
    public final TrackerSdk sdk;

    public UserInfo(final TrackerSdk sdk) {
        this.adMediation = "unknown";
        this.sdk = sdk;
    }

    public String getAdjustDeviceId() {
        String adjustDeviceId;
        // A non-empty value held in memory wins. Otherwise the stored preference is returned,
        // which is null when it was never saved.
        if (!TextUtils.isEmpty(this.adjustDeviceId)) {
            adjustDeviceId = this.adjustDeviceId;
        }
        else {
            adjustDeviceId = SharedPreferencesManager.getWithDefault("com.vellatia.sdk.adjust_device_id", null, String.class, this.sdk.prefs.prefs);
        }
        return adjustDeviceId;
    }
}
