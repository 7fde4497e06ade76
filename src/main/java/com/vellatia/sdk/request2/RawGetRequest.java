/*
 * Issues a GET to whatever full URL the caller stores in the url field, and wraps the result as
 * SUCCESS or SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.request2;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;

import org.json.JSONObject;

public class  RawGetRequest extends ApiRequest {

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getUrl() {
        // path plays no part here; url must be assigned before the URL is read, or it stays null.
        return url;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    /**
     * Public and mutable; the caller sets it after construction.
     */
    public String url;

    public RawGetRequest(SdkCore impl, String path, Callback cb) {
        super(impl, path, cb);
    }

    @Override
    public void onSuccess(int code, JSONObject json) {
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
