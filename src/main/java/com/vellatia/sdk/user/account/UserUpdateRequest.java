/*
 * Updates the user at the v2 user endpoint for the id in path and stores the returned user through
 * saveUser. The body is built from device parameters plus the stored device token. It shares its
 * URL with UserInfoRequest but builds the body from stored state rather than from a field. Errors
 * map the same way: user-not-found to USER_NOT_FOUND, everything else to SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.user.account;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.userservice.PrefKey;
import com.vellatia.sdk.util.TextUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateRequest extends ApiRequest {

    public UserUpdateRequest(final SdkCore sdk, final String path, final Callback callback) {
        super(sdk, path, callback);
    }

    @Override
    public String getUrl() {
        final String host = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(host)) {
            // path fills {user_id} and must not be null, since String.replace rejects a null
            // replacement.
            return "https://user.~/user-api/v2/user/{user_id}".replace("~", host).replace("{user_id}", path);
        }
        return null;
    }

    @Override
    public String getBody() {
        final Map<String, Object> params = sdk.deviceInfo.getDeviceParams();
        final String deviceToken = sdk.prefs.getValue(PrefKey.deviceToken, null, sdk.prefs.preferences);
        // A null or empty stored token is left out, so the body carries device_token only when one
        // has been saved.
        if (TextUtil.isNotEmpty(deviceToken)) {
            params.put("device_token", deviceToken);
        }
        return new JSONObject(params).toString();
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
                saveUser(rspJO);
                callback.onResult(TKUserServiceCode.SUCCESS, rspJO.toString());
            } catch (JSONException e) {
                callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, "response parse failed");
            }
        }
    }
}
