/*
 * Base for each event category. recordEvent stamps an event with session, user and device fields
 * and posts it to a handler thread that stores it and then schedules an upload on a second thread.
 * Both handlers reach the tracker's database through a lock on DatabaseAdapter.class.
 * scheduleFlush and FlushHandler share a lock on the flush handler, so queued and running flushes
 * are tracked together.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.os.Message;

import com.vellatia.sdk.tk_logger_sdk.tracker.DeviceInfoProvider;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;
import com.vellatia.sdk.tk_logger_sdk.util.TimeFormatter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class EventService extends ServiceBase {

    public final EventHandler handler;
    public final FlushHandler flushHandler;
    public final Object lock = new Object();
    /**
     * Counter behind custom_local_event_id. It starts at zero each time the service is built and
     * is only changed under lock.
     */
    public int eventCount;

    public EventService(TrackerSdk tracker) {
        super(tracker);

        // Each handler gets its own new thread, so saving events never waits on a running upload.
        handler = new EventHandler(createHandlerThread(getTableName()).getLooper());
        flushHandler = new FlushHandler(createHandlerThread(getTableName()).getLooper());
    }

    public abstract int getUploadThreshold();

    public abstract int getBatchSize();

    public abstract String getTableName();

    public abstract String getEventType();

    // Lets subclasses filter the stored events before they are uploaded
    public JSONArray filterEvents(JSONArray events) {
        return events;
    }

    public boolean isEnabled() {
        return true;
    }

    public void flush() {
        if (isEnabled()) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = new EventMessage(this);
            // Posting to the save handler rather than the flush handler puts this request behind
            // any events still waiting to be saved.
            handler.sendMessage(msg);
        }
    }

    public void recordEvent(String eventName, Map<String, Object> params) {
        // The caller's map is copied so the added fields never change it.
        Map<String, Object> p = new HashMap<>(params);

        synchronized (lock) {
            p.put("custom_local_event_id", ++eventCount);
        }

        p.put("event_name", eventName);
        p.put("time", TimeFormatter.format(System.currentTimeMillis()));
        p.put("session", tracker.sessionInfo.sessionId);

        long now = System.currentTimeMillis();
        // Milliseconds elapsed since the tracker's start time.
        p.put("milisecs_in_session", now - tracker.startTime);

        p.put("user_id", tracker.userInfo.userId);
        p.put("user_group", tracker.userInfo.userGroup);
        p.put("appsflyer_device_id", tracker.userInfo.appsflyerDeviceId);
        p.put("adjust_device_id", tracker.userInfo.getAdjustDeviceId());
        p.put("user_register_time", tracker.userInfo.registerTime);
        p.put("user_register_version", tracker.userInfo.registerVersion);

        String gaid = tracker.deviceInfo.getGaid();
        p.put("gaid", gaid);

        DeviceInfoProvider.AdInfo adInfo = tracker.deviceInfo.adInfo.get();
        if (adInfo == null) {
            // With no ad info yet, a default AdInfo is used so the dnt field is still written.
            adInfo = new DeviceInfoProvider.AdInfo();
        }
        boolean limitAdTrack = adInfo.limitAdTracking;
        p.put("dnt", Boolean.toString(limitAdTrack));

        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = new EventMessage(this, p);
        handler.sendMessage(msg);
    }

    public void logEvent(String eventName) {
        Map<String, Object> p = new HashMap<>();
        recordEvent(eventName, p);
    }

    public void scheduleFlush(boolean delay) {
        synchronized (flushHandler) {
            // a pending message 2 marks a flush that is still running; one flush queued behind it
            // takes the events that the running one has already passed
            if (flushHandler.hasMessages(2) && flushHandler.hasMessages(1)) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = new EventMessage(this);
            flushHandler.sendMessageDelayed(msg, delay ? 15 * 1000 : 0);
        }
    }

}
