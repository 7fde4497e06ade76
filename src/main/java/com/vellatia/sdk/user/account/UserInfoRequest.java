/*
 * Sends the body JSON to the v2 user endpoint for the id in path, stores the returned user through
 * saveUser and reports SUCCESS. The server's user-not-found code is passed on as USER_NOT_FOUND,
 * and any other error becomes SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.user.account;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends ApiRequest {

    /**
     * Must be set before the request runs, since getBody serialises it without a null check.
     */
    public JSONObject body;

    public UserInfoRequest(final SdkCore sdk, final String path, final Callback callback) {
        super(sdk, path, callback);
    }

    @Override
    public String getUrl() {
        final String host = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(host)) {
            return "https://user.~/user-api/v2/user/{user_id}".replace("~", host).replace("{user_id}", path);
        }
        return null;
    }

    @Override
    public String getBody() {
        return body.toString();
    }

    @Override
    public void onError(final int code, final String info) {
        if (callback != null) {
            TKUserServiceCode ret = TKUserServiceCode.SDK_INTERNAL_ERROR;
            if (code == TKUserServiceCode.USER_NOT_FOUND.getCode()) {
                ret = TKUserServiceCode.USER_NOT_FOUND;
            }
            callback.onResult(ret, info);
        }
    }

    @Override
    public void onSuccess(final int code, final JSONObject rspJO) {
        if (callback != null) {
            try {
                // saveUser runs only when a callback exists. A JSONException from it turns the
                // result into SDK_INTERNAL_ERROR with a fixed message.
                saveUser(rspJO);
                callback.onResult(TKUserServiceCode.SUCCESS, rspJO.toString());
            } catch (JSONException e) {
                callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, "response parse failed");
            }
        }
    }
}
