package com.vellatia.sdk.tk_logger_sdk.tracker;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Starts a session: the time events are measured from, and a fresh advertising info.
 */
public class SessionService {
    public final TrackerSdk sdk;

    public SessionService(TrackerSdk sdk) {
        this.sdk = sdk;
    }

    public void startSession() {
        sdk.startTime = System.currentTimeMillis();
        // the advertising info may not be read on the main thread
        new Thread(() -> {
            try {
                sdk.deviceInfo.updateAdInfo(AdvertisingIdClient.getAdvertisingIdInfo(sdk.context));
            } catch (Throwable e) {
                Logger.logError("SessionService", "advertising info unavailable", e);
            }
        }).start();
    }
}
