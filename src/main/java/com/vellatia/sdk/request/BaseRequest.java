/*
 * Holds the SDK core, endpoint path and caller callback shared by every request; subclasses do the
 * work in run.
 */
package com.vellatia.sdk.request;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;

public abstract class BaseRequest implements Runnable{
    public final SdkCore sdk;
    public String path;
    public final Callback callback;

    public BaseRequest(SdkCore sdk, String path, Callback callback) {
        this.sdk = sdk;
        this.path = path;
        this.callback = callback;
    }


}
