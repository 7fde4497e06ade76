/*
 * Posts the body JSON to the reward-claim endpoint for the id in path and returns the raw response
 * JSON to the callback on success, without storing it. Failures use the same mapping as
 * MailRequest: user-not-found to USER_NOT_FOUND, code 10010 to PARAMS_INVALID, anything else to
 * SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.user.request;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.util.TextUtil;

import org.json.JSONObject;

public class RewardClaimRequest extends ApiRequest {

    /**
     * Holds the claim payload. It must be set before execution because getBody does not check for
     * null.
     */
    public JSONObject body;

    public RewardClaimRequest(final SdkCore sdk, final String path, final Callback callback) {
        super(sdk, path, callback);
    }

    @Override
    public String getUrl() {
        final String host = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(host)) {
            return "https://user.~/user-api/user/{user_id}/reward/claim".replace("~", host).replace("{user_id}", path);
        }
        // Without a configured host no URL is built, and null is returned.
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
            } else if (code == 10010) {
                ret = TKUserServiceCode.PARAMS_INVALID;
            }
            callback.onResult(ret, info);
        }
    }

    @Override
    public void onSuccess(final int code, final JSONObject rspJO) {
        if (callback != null) {
            callback.onResult(TKUserServiceCode.SUCCESS, rspJO.toString());
        }
    }
}
