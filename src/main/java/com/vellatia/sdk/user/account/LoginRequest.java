/*
 * Logs an existing user back in by id. It posts device parameters, merged with any stored
 * pre-login user info, to the v2 login endpoint, stores the returned user through saveUser and
 * reports SUCCESS. On the server's user-not-found code it clears the stored user, keeps the old id
 * under originalUserId and schedules a SignInRequest with the same callback; that request's
 * onSuccess compares the old id with the new one. Any other failure reaches the callback as
 * SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.user.account;

import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.userservice.PrefKey;
import com.vellatia.sdk.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends ApiRequest {

    public LoginRequest(final SdkCore sdk, final String path, final Callback callback) {
        super(sdk, path, callback);
    }

    @Override
    public String getUrl() {
        // The host goes into the URL template and path fills {user_id}. String.replace throws
        // NullPointerException on a null replacement, so path must hold the user id. With no host
        // configured, null is returned instead of a URL.
        final String host = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(host)) {
            return "https://user.~/user-api/v2/user/login/{user_id}".replace("~", host).replace("{user_id}", path);
        }
        return null;
    }

    @Override
    public String getBody() {
        final Map<String, Object> params = sdk.deviceInfo.getDeviceParams();
        final String beforeLoginUserInfo = sdk.prefs.getValue(PrefKey.beforeLoginUserInfo, null, sdk.prefs.preferences);
        if (beforeLoginUserInfo != null) {
            // Stored user info is merged over the device parameters, so a key present in both ends
            // up with the stored value.
            final Map<String, Object> userInfoParams = JsonUtils.parseJsonOrDefault(beforeLoginUserInfo, new HashMap<>());
            params.putAll(userInfoParams);
        }
        return new JSONObject(params).toString();
    }

    @Override
    public void onError(final int code, final String info) {
        if (callback != null) {
            if (code == TKUserServiceCode.USER_NOT_FOUND.getCode()) {
                // Unknown user: remember the old id, drop the stored user and sign in again
                sdk.prefs.putValue(PrefKey.originalUserId, sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences));
                // The old id is copied just above, before this removal. In the reverse order
                // originalUserId would be stored as null, and SignInRequest could not detect a
                // changed id.
                sdk.prefs.preferences.edit().remove(PrefKey.userId.name).apply();
                sdk.prefs.preferences.edit().remove(PrefKey.userInfo.name).apply();
                sdk.prefs.preferences.edit().remove(PrefKey.userEnv.name).apply();
                // A null path is fine here because the sign-in URL has no {user_id}. The caller's
                // callback gets the sign-in result instead of this error.
                final ApiRequest signIn = new SignInRequest(sdk, null, callback);
                sdk.scheduler.execute(signIn);
            } else {
                callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, info);
            }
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
