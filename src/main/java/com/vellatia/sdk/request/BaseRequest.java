package com.vellatia.sdk.request;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;

public abstract class BaseRequest implements Runnable{
    public final SdkCore context;
    public String path;
    public final Callback callback;

    public BaseRequest(SdkCore context, String path, Callback callback) {
        this.context = context;
        this.path = path;
        this.callback = callback;
    }


}
