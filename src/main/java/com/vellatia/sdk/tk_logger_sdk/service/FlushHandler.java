/*
 * Uploads a service's stored events in batches on the flush thread. Each loop loads up to the
 * batch size, sends the encrypted request and deletes the sent ids, until nothing is left or a
 * step fails. While it runs, a pending message 2 marks the flush as busy for scheduleFlush.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellatia.sdk.tk_logger_sdk.network.HttpRequest;
import com.vellatia.sdk.tk_logger_sdk.tracker.DatabaseAdapter;
import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;
import com.vellatia.sdk.tk_logger_sdk.util.NetworkUtils;

import org.json.JSONArray;

public class FlushHandler extends Handler {
    public FlushHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            synchronized (this) {
                // mark the flush as running and drop queued flush requests
                Message running = Message.obtain();
                running.what = 2;
                sendMessage(running);
                // Flush requests queued before this point are covered by the run that is starting.
                removeMessages(1);
            }

            EventService service = ((EventMessage) msg.obj).service;

            // With no network nothing is sent, and the events stay stored for a later flush.
            if (NetworkUtils.isNetworkConnected(service.tracker.context)) {
                while (true) {
                    JSONArray[] batch;

                    synchronized (DatabaseAdapter.class) {
                        batch = service.tracker.databaseAdapter.loadData(service.getEventType(), service.getBatchSize());
                    }
                    if (batch == null) {
                        break;
                    }
                    JSONArray ids = batch[0];
                    JSONArray items = batch[1];

                    if (ids.length() == 0 || items.length() == 0) {
                        break;
                    }

                    // online payload
                    HttpRequest request = service.buildRequest(service.filterEvents(items));

                    try {
                        service.tracker.httpClient.send(request);
                    } catch (Exception e) {
                        Logger.logError("EventService", "submit events error", e);

                        // On a failed send the batch is kept and the loop stops, so the same rows
                        // are retried on the next flush.
                        break;
                    }

                    int count = 0;

                    synchronized (DatabaseAdapter.class) {
                        count = service.tracker.databaseAdapter.deleteData(service.getEventType(), ids);
                    }
                    if (count <= 0) {
                        break;
                    }
                }
            }

            synchronized (this) {
                // The marker is removed on this same thread before returning, so message 2 itself
                // is never delivered.
                removeMessages(2);
            }
        }
    }
}
