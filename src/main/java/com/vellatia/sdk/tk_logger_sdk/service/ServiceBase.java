/*
 * Holds the tracker shared by all services and builds their upload request. Events go under
 * "events" and are extended by the device info provider. The result is serialized and encrypted,
 * and the cipher text is sent as the "data" field of a JSON POST body.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import android.os.HandlerThread;

import com.vellatia.sdk.tk_logger_sdk.network.HttpRequest;
import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;
import com.vellatia.sdk.tk_logger_sdk.util.AesGcmCipher;
import com.vellatia.sdk.tk_logger_sdk.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class ServiceBase {
    public TrackerSdk tracker;

    public ServiceBase(TrackerSdk tracker) {
        this.tracker = tracker;
    }

    public abstract String getUrl();

    public HttpRequest buildRequest(JSONArray events) {
        HttpRequest request = new HttpRequest();
        request.method = "POST";
        request.url = getUrl();

        Map<String, Object> e = new HashMap<>();
        Map<String, Object> d = new HashMap<>();
        e.put("events", events);
        Map<String, Object> props = tracker.deviceInfo.buildProperties(e);
        String body = encryptBody(props);
        d.put("data", body);

        request.body = JsonUtils.toJsonString(d, "");

        return request;
    }

    public String encryptBody(Map<String, Object> props) {
        String s = JsonUtils.toJsonString(props, "");
        try {
            return AesGcmCipher.encrypt(s);
        } catch (Exception e) {
            Logger.logError("ServiceNetworkConfig", "encrypt body error, body is " + s, e);
        }
        return null;
    }

    /**
     * The thread is started before returning so the handler constructors can take its Looper at
     * once.
     */
    public static HandlerThread createHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name, 1);
        thread.start();
        return thread;
    }
}
