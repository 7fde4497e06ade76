/*
 * Runs on a service's own handler thread and turns queued messages into database writes and flush
 * requests. Saving and scheduling therefore happen in the order the messages were posted.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellatia.sdk.tk_logger_sdk.tracker.DatabaseAdapter;

import java.util.Map;

public class EventHandler extends Handler {
    public EventHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        EventMessage data = (EventMessage) msg.obj;
        if (msg.what == 0) {
            int count;
            EventService eventService = data.service;
            Map<String, Object> props = data.params;

            synchronized (DatabaseAdapter.class) {
                count = eventService.tracker.databaseAdapter.saveData(eventService.getEventType(), props);
            }

            if (eventService.tracker.started && eventService.isEnabled()) {
                // Fewer stored rows than the threshold delay the flush by 15 s. For example, a
                // count of 5 with a threshold of 20 waits, while a count of 20 flushes at once.
                eventService.scheduleFlush(count < eventService.getUploadThreshold());
            }
        } else if (msg.what == 1) {
            data.service.scheduleFlush(false);
        }
    }
}
