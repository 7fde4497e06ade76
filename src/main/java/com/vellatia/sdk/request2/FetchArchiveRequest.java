/*
 * Reads one user's archive with a GET that has no body, and reports the response JSON as SUCCESS
 * or the error text as SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.request2;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.util.TextUtil;

import org.json.JSONObject;

public class FetchArchiveRequest extends ApiRequest {

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public String getUrl() {
        String hostUrl = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(hostUrl)) {
            // Uses the same template as the other archive requests: the host replaces '~' and path
            // replaces '{user_id}'; an empty host yields a null URL.
            return "https://user.~/user-api/user/{user_id}/sdk/archive".replace("~", hostUrl).replace("{user_id}", path);
        }
        return null;
    }

    public FetchArchiveRequest(SdkCore impl, String path, Callback cb) {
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
        // The HTTP code is dropped, and every failure maps to SDK_INTERNAL_ERROR.
        if (callback != null) {
            callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, json);
        }
    }
}
