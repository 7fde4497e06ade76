/*
 * Base for the services, holding the SdkCore that subclasses reach through sdk.
 */
package com.vellatia.sdk.service;

import com.vellatia.sdk.core.SdkCore;

public class ServiceModule {
    public SdkCore sdk;

    public ServiceModule(SdkCore sdk) {
        this.sdk = sdk;
    }
}
