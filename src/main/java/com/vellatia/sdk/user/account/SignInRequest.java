/*
 * Signs in without a user id. It posts device parameters, merged with any stored pre-login user
 * info, to the v2 sign-in endpoint and stores the returned user through saveUser. LoginRequest
 * also schedules it after a user-not-found error and leaves originalUserId set. In that case
 * onSuccess reports USER_FORCE_SIGNUP when the id stored after saving differs from it.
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

public class SignInRequest extends ApiRequest {

    public SignInRequest(final SdkCore sdk, final String path, final Callback callback) {
        super(sdk, path, callback);
    }

    @Override
    public String getUrl() {
        final String host = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(host)) {
            // Only the host is inserted, so path is unused and may be null, as LoginRequest passes
            // it.
            return "https://user.~/user-api/v2/user/sign-in".replace("~", host);
        }
        return null;
    }

    @Override
    public String getBody() {
        final Map<String, Object> params = sdk.deviceInfo.getDeviceParams();
        final String beforeLoginUserInfo = sdk.prefs.getValue(PrefKey.beforeLoginUserInfo, null, sdk.prefs.preferences);
        if (beforeLoginUserInfo != null) {
            final Map<String, Object> userInfoParams = JsonUtils.parseJsonOrDefault(beforeLoginUserInfo, new HashMap<>());
            params.putAll(userInfoParams);
        }
        return new JSONObject(params).toString();
    }

    @Override
    public void onError(final int code, final String info) {
        if (callback != null) {
            // The server code is dropped; every failure is reported as SDK_INTERNAL_ERROR with the
            // server's info text.
            callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, info);
        }
    }

    @Override
    public void onSuccess(final int code, final JSONObject rspJO) {
        if (callback != null) {
            try {
                saveUser(rspJO);
                // This is read after saveUser, so it is the id as left by the response just
                // stored.
                final String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
                final String originalUserId = sdk.prefs.getValue(PrefKey.originalUserId, null, sdk.prefs.preferences);
                TKUserServiceCode ret = TKUserServiceCode.SUCCESS;
                // A new id after a lost user means a forced sign-up
                if (originalUserId != null && !originalUserId.equals(userId)) {
                    // With originalUserId "a1" and new userId "b2", the result is
                    // USER_FORCE_SIGNUP and the key is cleared. A new id of "a1" gives SUCCESS and
                    // keeps the key. A null new id also counts as different.
                    sdk.prefs.preferences.edit().remove(PrefKey.originalUserId.name).apply();
                    ret = TKUserServiceCode.USER_FORCE_SIGNUP;
                }
                callback.onResult(ret, rspJO.toString());
            } catch (JSONException e) {
                callback.onResult(TKUserServiceCode.SDK_INTERNAL_ERROR, "response parse failed");
            }
        }
    }
}
