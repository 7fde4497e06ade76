/*
 * Sends a type and sns_id pair to one user's sns-archive endpoint. It reports SUCCESS with the
 * response JSON or SDK_INTERNAL_ERROR with the error text.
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

public class SnsArchiveRequest extends ApiRequest {

    public String type;
    public String snsId;

    @Override
    public String getBody() {
        Map<String ,Object> body = new HashMap<>();
        // Both fields are read when the body is built; type is a String, not the enum, so callers
        // must convert it before assigning.
        body.put("type",type);
        body.put("sns_id",snsId);
        return new JSONObject(body).toString();
    }

    @Override
    public String getUrl() {
        String hostUrl = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(hostUrl)) {
            // Differs from SnsBindRequest only in the last path segment, sns-archive versus sns;
            // host and path substitution work the same way.
            return "https://user.~/user-api/user/{user_id}/sdk/sns-archive".replace("~", hostUrl).replace("{user_id}", path);
        }
        return null;
    }

    public SnsArchiveRequest(SdkCore impl, String path, Callback cb) {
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
