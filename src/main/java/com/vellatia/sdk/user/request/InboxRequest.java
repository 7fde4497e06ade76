/*
 * Fetches the inbox for the id in path with a GET and no body, asking only for items newer than
 * latestReceivedTime. The raw response JSON goes to the callback without saveUser. Error codes map
 * as in the account requests: USER_NOT_FOUND is kept and the rest become SDK_INTERNAL_ERROR.
 */
package com.vellatia.sdk.user.request;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.util.TextUtil;

import org.json.JSONObject;

public class InboxRequest extends ApiRequest {

    /**
     * Left unset it stays 0 and goes into the query as latest_received_time=0; a value of 1500
     * gives latest_received_time=1500.
     */
    public long latestReceivedTime;

    public InboxRequest(final SdkCore sdk, final String path, final Callback callback) {
        super(sdk, path, callback);
    }

    @Override
    public String getUrl() {
        final String host = sdk.pushReporter.baseUrlString;
        if (TextUtil.isNotEmpty(host)) {
            return "https://user.~/user-api/user/{user_id}/inbox?latest_received_time={latest_received_time}".replace("~", host).replace("{latest_received_time}", String.valueOf(latestReceivedTime)).replace("{user_id}", path);
        }
        return null;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getMethod() {
        return "GET";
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
            callback.onResult(TKUserServiceCode.SUCCESS, rspJO.toString());
        }
    }
}
