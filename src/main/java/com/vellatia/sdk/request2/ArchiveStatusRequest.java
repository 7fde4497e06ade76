/*
 * Sends archive_id to one user's archive_status endpoint and passes the outcome to a Callback.
 * Success arrives as SUCCESS with the response JSON text, and failure as SDK_INTERNAL_ERROR with
 * the raw error text.
 */
package com.vellatia.sdk.request2;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ArchiveStatusRequest extends ApiRequest {

    public String archiveId;

    @Override
    public String getBody() {
        Map<String ,Object> body = new HashMap<>();
        // archiveId is read only when the body is built, so it must be assigned after construction
        // and before getBody is called.
        body.put("archive_id",archiveId);
        return new JSONObject(body).toString();
    }

    @Override
    public String getUrl() {
        String hostUrl = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(hostUrl)) {
            // '~' becomes the configured host and '{user_id}' becomes path, so path "u1" gives
            // .../user/u1/sdk/archive_status; path must be non-null, because String.replace
            // rejects a null replacement.
            return "https://user.~/user-api/user/{user_id}/sdk/archive_status".replace("~", hostUrl).replace("{user_id}", path);
        }
        return null;
    }


    public ArchiveStatusRequest(SdkCore impl, String path, Callback cb) {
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
