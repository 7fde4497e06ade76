/*
 * Sends a caller-supplied body with PUT to a caller-supplied URL, and maps the outcome to SUCCESS
 * or SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.request2;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;

import org.json.JSONObject;

public class UpdateArchiveRequest extends ApiRequest {

    /**
     * Both fields are public and used as given: unlike the host-based requests, nothing is
     * substituted, and path has no effect on the URL.
     */
    public String url;
    public String body;

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }




    public UpdateArchiveRequest(SdkCore impl, String path, Callback cb) {
        super(impl, path, cb);
    }

    @Override
    public void onSuccess(int code, JSONObject json) {
        // The server JSON comes back as text, and the HTTP code is not passed on.
        if (callback != null) {
            callback.onResult(TKUserServiceCode.SUCCESS, json.toString());
        }
    }

    @Override
    public void onError(int code, String json) {
        if (callback != null) {
            callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, json);
        }
    }
}
