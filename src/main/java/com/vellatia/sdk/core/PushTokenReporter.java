/*
 * Sends the push token to the user-info service only when it differs from the token saved in
 * preferences. customerUserId and appsflyerDeviceId are plain fields that DeviceInfoCollector
 * reads when it builds its parameters.
 */
package com.vellatia.sdk.core;

import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.userservice.PrefKey;
import com.vellatia.sdk.userservice.PreferenceHelper;
import com.vellatia.sdk.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushTokenReporter {
    public SdkCore core;
    public String baseUrlString;
    public String customerUserId;
    public String appsflyerDeviceId;

    public PushTokenReporter(SdkCore core) {
        this.core = core;
    }

    public void reportPushToken(String pushToken) {
        // A null or empty token is ignored without sending anything.
        if (TextUtil.isNotEmpty(pushToken)) {
            // Check if the push token has changed
            PreferenceHelper prefs = core.prefs;
            // The default is null, so the first non-empty token is always sent.
            String storedToken = (String) prefs.getValue(PrefKey.deviceToken, null, prefs.preferences);
            
            if (!pushToken.equals(storedToken)) {
                Map<String, Object> data = new HashMap<>();
                data.put("device_token", pushToken);

                String json = new JSONObject(data).toString();

                // The update is asynchronous. Until a success callback stores the token, another
                // call with the same token sends it again.
                core.userInfoService.updateUserInfo(json, (code, body) -> this.onTokenResponse(pushToken, code, body));
            }
        }
    }

    private void onTokenResponse(String pushToken, TKUserServiceCode code, String body) {
        // Remember the push token once the server has it, so a failed report is sent again
        if (code == TKUserServiceCode.SUCCESS) {
            core.prefs.putValue(PrefKey.deviceToken, pushToken);
        }
    }
}
