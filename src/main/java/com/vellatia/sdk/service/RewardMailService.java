/*
 * Sends reward claims and mail for the logged-in user. Each method checks userId, then builds a
 * request holding the caller's JSON body and callback and gives the request itself to
 * sdk.scheduler. Results therefore reach the caller through the request, not through this class.
 */
package com.vellatia.sdk.service;

import static com.vellatia.sdk.external.TKUserServiceCode.USER_NOT_LOGIN;
import static com.vellatia.sdk.util.TextUtil.isNotEmpty;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.user.request.MailRequest;
import com.vellatia.sdk.user.request.RewardClaimRequest;
import com.vellatia.sdk.userservice.PrefKey;

import org.json.JSONObject;

public class RewardMailService extends ServiceModule {

    public RewardMailService(SdkCore sdk) {
        super(sdk);
    }

    /**
     * Only the login state is validated; the body is passed on as given, without any checks.
     */
    public void claimReward(JSONObject body, Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }
        RewardClaimRequest rq = new RewardClaimRequest(sdk, userId, callback);
        rq.body = body;
        sdk.scheduler.execute(rq);
    }

    public void sendMail(JSONObject body, Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }
        MailRequest rq = new MailRequest(sdk, userId, callback);
        rq.body = body;
        sdk.scheduler.execute(rq);
    }
}
