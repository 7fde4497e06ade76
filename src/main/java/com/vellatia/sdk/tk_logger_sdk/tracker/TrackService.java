/*
 * Entry point through which the SDK records events. It owns one service per event category and
 * turns lifecycle, revenue, purchase and custom calls into event maps handed to those services.
 * launchTimeMillis links trackLaunch or trackFirstLaunch to trackAppEnd, which reports the play
 * time between them. The launch path also starts the heartbeat that app end cancels. Custom events
 * are checked against remote settings, filled with session, user and device fields, and posted to
 * the behavior service's handler instead of being stored on the caller's thread.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import com.vellatia.sdk.tk_logger_sdk.service.BehaviorService;
import com.vellatia.sdk.tk_logger_sdk.service.EventMessage;
import com.vellatia.sdk.tk_logger_sdk.service.HeartbeatService;
import com.vellatia.sdk.tk_logger_sdk.service.MonetizationService;
import com.vellatia.sdk.tk_logger_sdk.service.UserService;
import com.vellatia.sdk.tk_logger_sdk.util.TimeFormatter;

public class TrackService {
    public final UserService lifecycleTracker;
    public final MonetizationService revenueTracker;
    public final BehaviorService behaviorTracker;
    public final HeartbeatService heartbeatTracker;
    public final TrackerSdk sdk;
    /**
     * This is elapsedRealtime in milliseconds, which does not jump when the wall clock changes. It
     * stays 0 until a launch is tracked.
     */
    public long launchTimeMillis;

    public TrackService(final TrackerSdk sdk) {
        this.sdk = sdk;
        this.lifecycleTracker = new UserService(sdk);
        this.revenueTracker = new MonetizationService(sdk);
        this.behaviorTracker = new BehaviorService(sdk);
        this.heartbeatTracker = new HeartbeatService(sdk);
    }

    public void trackLaunch() {
        Logger.logInfo("TrackService", "maybe track launch event");
        this.launchTimeMillis = SystemClock.elapsedRealtime();
        // The event is logged before the heartbeat starts, so the first heartbeat follows the
        // launch event by at least one interval.
        this.lifecycleTracker.logEvent("launch");
        this.sdk.heartbeatScheduler.startHeartbeat();
    }

    public void trackFirstLaunch() {
        Logger.logInfo("TrackService", "maybe track first launch event");
        this.launchTimeMillis = SystemClock.elapsedRealtime();
        // Unlike trackLaunch, this does not start the heartbeat.
        this.lifecycleTracker.logEvent("first_launch");
    }

    public void flushAllEvents() {
        this.lifecycleTracker.flush();
        this.revenueTracker.flush();
        this.behaviorTracker.flush();
        this.heartbeatTracker.flush();
    }

    public void trackAppEnd() {
        Logger.logInfo("TrackService", "maybe track app end event");
        final HashMap<String, Object> hashMap = new HashMap<>();
        // A launch at 10000 ms and an end at 70000 ms give a play_time of 60000. Without a tracked
        // launch, the value is the time since boot.
        hashMap.put("play_time", SystemClock.elapsedRealtime() - this.launchTimeMillis);
        this.lifecycleTracker.recordEvent("app_end", hashMap);
        final ScheduledFuture heartbeatFuture = this.sdk.heartbeatScheduler.heartbeatFuture;
        if (heartbeatFuture != null) {
            // The future is cancelled with interruption, and only the behavior service is flushed
            // afterwards.
            heartbeatFuture.cancel(true);
        }
        Logger.logInfo("TrackService", "flush behaviors");
        behaviorTracker.flush();
    }

    public void trackMonetization(String eventSuffix, String eventPrefix, String adUnitId, String adPlatform, String placementId, double revenue, String currencyCode) {
        Logger.logInfo("TrackService", "track monetization, eventName is " + eventPrefix + "_" + eventSuffix);
        final HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("ad_platform", adPlatform);
        hashMap.put("ad_unit_id", adUnitId);
        hashMap.put("placement_id", placementId);
        hashMap.put("revenue", revenue);
        hashMap.put("currency_code", currencyCode);
        hashMap.put("ad_mediation", this.sdk.userInfo.adMediation);
        // The prefix "ad" and the suffix "click" give the event name ad_click.
        this.revenueTracker.recordEvent(eventPrefix + "_" + eventSuffix, hashMap);
    }

    public void trackCustomEvent(String eventName, Map<String, Object> properties) {
        Logger.logInfo("TrackService", "track custom event, eventName is " + eventName);
        final BehaviorService tracker = this.behaviorTracker;
        // Copying keeps the caller's map unchanged. A null properties map makes the HashMap
        // constructor throw NullPointerException.
        final HashMap<String, Object> event = new HashMap<>(properties);
        // the local id is taken even when the event is rejected below
        synchronized (tracker.lock) {
            // The counter is incremented under the service's lock, so concurrent callers get
            // distinct ids.
            event.put("custom_local_event_id", ++tracker.eventCount);
        }
        if (!sdk.remoteSettings.isEventEnabled(eventName)) {
            Logger.logInfo("EventService", "server must not track custom event " + eventName + ", please contact admin.");
        } else {
            event.put("event_name", eventName);
            event.put("time", TimeFormatter.format(System.currentTimeMillis()));
            event.put("session", sdk.sessionInfo.sessionId);
            // This is the wall-clock time in milliseconds since the SDK's recorded start time.
            event.put("milisecs_in_session", System.currentTimeMillis() - sdk.startTime);
            event.put("user_id", sdk.userInfo.userId);
            event.put("user_group", sdk.userInfo.userGroup);
            event.put("appsflyer_device_id", sdk.userInfo.appsflyerDeviceId);
            event.put("adjust_device_id", sdk.userInfo.getAdjustDeviceId());
            event.put("user_register_time", sdk.userInfo.registerTime);
            event.put("user_register_version", sdk.userInfo.registerVersion);
            event.put("gaid", sdk.deviceInfo.getGaid());
            final DeviceInfoProvider.AdInfo advertisingInfo = sdk.deviceInfo.adInfo.get();
            // When no advertising info has loaded yet, a default AdInfo supplies the flag, so dnt
            // is never null.
            event.put("dnt", Boolean.toString((advertisingInfo == null ? new DeviceInfoProvider.AdInfo() : advertisingInfo).limitAdTracking));
            // the event is stored on the behavior service's handler thread
            final Message message = Message.obtain();
            message.what = 0;
            // The EventMessage pairs the service with the finished event for the handler that
            // stores it.
            message.obj = new EventMessage(tracker, event);
            tracker.handler.sendMessage(message);
        }
    }

    public void trackPurchase(String eventName, Map<String, Object> customProperties) {
        Logger.logInfo("TrackService", "track purchase, eventName is " + eventName);
        // The properties go to the revenue service as given, without any enrichment.
        this.revenueTracker.recordEvent(eventName, customProperties);
    }
}
