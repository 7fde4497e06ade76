/*
 * Sends the mediated ad networks' adapter list to the server, at most once per app version. run()
 * compares the app's version name with the one stored after the last sync and stops when they
 * match. Otherwise it reads the mediation SDK by reflection and reposts itself every 30 seconds
 * while that SDK has no key. Once a key exists it collects the adapters, posts them through
 * buildRequest and the shared HTTP client, then stores the version. The static handler and retry
 * counter are shared with TrackerSdk.start, which posts the first run.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vellatia.sdk.tk_logger_sdk.network.HttpRequest;
import com.vellatia.sdk.tk_logger_sdk.service.ServiceBase;
import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.util.JsonUtils;

/**
 * Syncs the mediation adapters' information to the server.
 */
public class AdapterService extends ServiceBase implements Runnable {
    private static final String TAG = "AdapterService";

    /**
     * Counts the reposts made while the SDK key is missing. Once it passes 10, run stops
     * rescheduling itself, and TrackerSdk.start skips its initial post.
     */
    public static int retryCount = 0;
    /**
     * A dedicated background looper, so the reflection and network work of each sync runs off the
     * caller's thread.
     */
    public static final Handler handler = new Handler(ServiceBase.createHandlerThread("tk_adapter").getLooper());


    public AdapterService(TrackerSdk tracker) {
        super(tracker);
    }


    @Override
    public HttpRequest buildRequest(JSONArray array) {
        // The URL comes from getUrl and is null when no host is configured. The body is a JSON
        // object whose only key, "data", holds the encrypted property map.
        HttpRequest request = new HttpRequest();
        request.method = "POST";
        request.url = getUrl();

        Map<String, Object> adapterInfo = new HashMap<>();
        adapterInfo.put("adapters", array);
        // buildProperties applies the given map last, so the "adapters" key sits beside the common
        // device and app properties and replaces any common key with the same name.
        Map<String, Object> properties = tracker.deviceInfo.buildProperties(adapterInfo);
        // request body in json format
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("data", encryptBody(properties));

        String body = JsonUtils.toJsonString(bodyMap, "");
        request.body = body;
        return request;
    }

    /**
     * Collects the mediated networks' adapter information from the AppLovin
     * SDK via reflection. Each entry holds "sdk_name", "adapter_name",
     * "sdk_version" and "adapter_version".
     */
    public final JSONArray collectAdapters() {
        // Returned even after a failure. An exception stops the loop but keeps the entries already
        // added, and a failure before the loop leaves the array empty.
        JSONArray result = new JSONArray();

        try {
            Class<?> applovinSdk = Class.forName("com.applovin.sdk.AppLovinSdk");
            Method getInstance = applovinSdk.getMethod("getInstance", Context.class);
            // getInstance is static, so the receiver argument passed to invoke is ignored; only
            // the context argument matters.
            Object sdk = getInstance.invoke(applovinSdk, tracker.context);
            Method getAvailableMediatedNetworks = applovinSdk.getMethod("getAvailableMediatedNetworks");
            ArrayList<Object> list = (ArrayList<Object>) getAvailableMediatedNetworks.invoke(sdk);
            for (Object item : list) {
                JSONObject json = new JSONObject();

                Class<?> networkInfo = Class.forName("com.applovin.mediation.MaxMediatedNetworkInfo");
                Method getName = networkInfo.getMethod("getName");
                Method getAdapterClassName = networkInfo.getMethod("getAdapterClassName");
                Method getSdkVersion = networkInfo.getMethod("getSdkVersion");
                Method getAdapterVersion = networkInfo.getMethod("getAdapterVersion");

                // org.json drops a key whose value is null, so an adapter getter returning null
                // leaves that field out of the entry.
                json.put("sdk_name", getName.invoke(item));
                json.put("adapter_name", getAdapterClassName.invoke(item));
                json.put("sdk_version", getSdkVersion.invoke(item));
                json.put("adapter_version", getAdapterVersion.invoke(item));

                result.put(json);
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "collect adapters error.", ex);
        }

        return result;
    }

    @Override
    public void run() {
        try {
            // Nothing is stored before the first completed sync, so the lookup gives null, the
            // comparison below fails and the sync goes ahead.
            String originalVersion = SharedPreferencesManager.getWithDefault(
                    "com.vellatia.sdk.original_version", null, String.class, tracker.prefs.prefs);
            String currentVersion = tracker.deviceInfo.getAppInfo().versionName;
            if (currentVersion.equals(originalVersion))
                return;

            Class<?> applovinSdk = Class.forName("com.applovin.sdk.AppLovinSdk");
            Method getInstance = applovinSdk.getMethod("getInstance", Context.class);
            Object sdk = getInstance.invoke(applovinSdk, tracker.context);

            // the AppLovin SDK has no sdk key yet, retry later
            if (applovinSdk.getMethod("getSdkKey").invoke(sdk) == null) {
                // Pre-increment from 0 allows reposts on counts 1 through 10, so at most ten extra
                // attempts, 30 seconds apart, about five minutes in all.
                if (++retryCount <= 10)
                    handler.postDelayed(this, 30000L);
                return;
            }

            JSONArray adapters = collectAdapters();
            // An empty list (no networks, or a reflection failure) sends nothing, yet the version
            // is still stored below, so no further attempt happens until the app version changes.
            if (adapters.length() > 0) {
                HttpRequest request = buildRequest(adapters);
                tracker.httpClient.send(request);

                Logger.logDebug(TAG, "sync adapters succeed.");
            }

            // Reached only when nothing above threw. A failed send skips this write, so the next
            // run tries again.
            SharedPreferencesManager.putValue("com.vellatia.sdk.original_version", currentVersion, tracker.prefs.prefs, null);
        } catch (Exception ex) {
            // Failures here are only logged; unlike the missing-key case, nothing reposts the
            // task.
            Logger.logError(TAG, "sync adapters failed.", ex);
        }
    }

    @Override
    public String getUrl() {
        // domain that will be used to send request
        UserInfo userInfo = tracker.userInfo;
        String host = userInfo.baseUrlString;
        if (TextUtils.isEmpty(host)) {
            return null;
        } else {
            // The tilde in the template is replaced by the configured host; debug mode selects the
            // dev-prefixed subdomain.
            String format = userInfo.debugMode ? "https://etl-dev.~/adapter-info"
                    : "https://etl.~/adapter-info";
            return format.replace("~", host);
        }
    }
}
