/*
 * Updates the user's profile fields from a JSON string. With no logged-in user, the fields are
 * merged into a pending beforeLoginUserInfo entry in prefs and USER_NOT_LOGIN is still reported.
 * With a logged-in user, the string is parsed and sent with UserInfoRequest on sdk.scheduler.
 */
package com.vellatia.sdk.service;

import static com.vellatia.sdk.external.TKUserServiceCode.PARAMS_INVALID;
import static com.vellatia.sdk.external.TKUserServiceCode.USER_NOT_LOGIN;
import static com.vellatia.sdk.util.TextUtil.isNotEmpty;

import com.vellatia.sdk.user.account.UserInfoRequest;
import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.userservice.PrefKey;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoService extends ServiceModule {

    public UserInfoService(SdkCore sdk) {
        super(sdk);
    }

    public void updateUserInfo(String userInfo, Callback callback) {
        if (!isNotEmpty(userInfo)) {
            callback.onResult(PARAMS_INVALID, "user info is not json.");
            return;
        }

        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            // Stored values go in first and new values second, so new keys win: stored {"a":1}
            // plus {"a":2,"b":3} is saved as {"a":2,"b":3}. An empty map is passed as the fallback
            // to each parse.
            Map<String, Object> cachedUserInfo = new HashMap<>();
            String beforeLoginUserInfo = sdk.prefs.getValue(PrefKey.beforeLoginUserInfo, null, sdk.prefs.preferences);
            if (beforeLoginUserInfo != null) {
                cachedUserInfo.putAll(JsonUtils.parseJsonOrDefault(beforeLoginUserInfo, new HashMap<>()));
            }
            cachedUserInfo.putAll(JsonUtils.parseJsonOrDefault(userInfo, new HashMap<>()));
            sdk.prefs.putValue(PrefKey.beforeLoginUserInfo, new JSONObject(cachedUserInfo).toString());
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }

        UserInfoRequest rq = new UserInfoRequest(sdk, userId, callback);

        try {
            // The string is parsed before anything is scheduled, so malformed JSON is reported as
            // PARAMS_INVALID synchronously and no request runs.
            rq.body = new JSONObject(userInfo);
            sdk.scheduler.execute(rq);
        } catch (JSONException e) {
            callback.onResult(PARAMS_INVALID, "user info is not json.");
        }
    }
}
