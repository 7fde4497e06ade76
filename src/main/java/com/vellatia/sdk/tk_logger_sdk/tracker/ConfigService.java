/*
 * Fetches the remote configuration, decrypts the "data" field of the response with AES-GCM and
 * passes its "settings" object to the SettingsManager. Each run raises a shared static counter
 * before sending. Any failure reposts the task with a delay of counter × 15 seconds.
 * TrackerSdk.start calls scheduleRetry while the counter is still 0, so the first fetch is posted
 * with no delay. The next three failures wait 15, 30 and 45 seconds.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONObject;

import com.vellatia.sdk.tk_logger_sdk.network.HttpRequest;
import com.vellatia.sdk.tk_logger_sdk.service.ServiceBase;
import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.util.AesGcmCipher;

/**
 * Fetches the remote configuration settings.
 */
public class ConfigService extends ServiceBase implements Runnable {
    public static int retryCount;
    public static final Handler handler = new Handler(ServiceBase.createHandlerThread("tk_config").getLooper());


    public ConfigService(TrackerSdk tracker) {
        super(tracker);
    }

    @Override
    public String getUrl() {
        UserInfo userInfo = tracker.userInfo;
        String host = userInfo.baseUrlString;
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        String format = userInfo.debugMode ? "https://mone-dev.~/v8/get_config"
                : "https://mone.~/v8/get_config";

        return format.replace("~", host);
    }

    @Override
    public void run() {
        // Raised before the request, so the delay after the nth failed run is n × 15 seconds.
        retryCount += 1;

        HttpRequest request = buildRequest(null);
        try {
            String body = tracker.httpClient.send(request);
            String data = new JSONObject(body).getString("data");
            String rawSettings = null;
            try {
                // A decryption error is only logged here. rawSettings stays null, so building the
                // JSONObject below throws and the outer handler schedules a retry.
                rawSettings = AesGcmCipher.decrypt(data);
            } catch (Exception ex) {
                Logger.logError("ServiceNetworkConfig", "decrypt response error, response is " + data, ex);
            }
            JSONObject settings = new JSONObject(rawSettings);
            Logger.logInfo("ConfigService", "config settings is " + settings);
            JSONObject configSettings = settings.getJSONObject("settings");
            tracker.remoteSettings.applyRemoteSettings(configSettings);

            // the first fetch (remote settings) has been succeeded
            SharedPreferencesManager.putValue("com.vellatia.sdk.fetch_setting_before", Boolean.TRUE,
                    tracker.prefs.prefs, null);
        } catch (Exception ex) {
            Logger.logError("ConfigService", "fetch tk config error, please contact admin", ex);
            scheduleRetry();
        }
    }

    public void scheduleRetry() {
        // Integer milliseconds. After the third failed run the counter is 3, giving 3 * 15 * 1000
        // = 45000 ms.
        handler.postDelayed(this, retryCount * 15 * 1000);
    }
}
