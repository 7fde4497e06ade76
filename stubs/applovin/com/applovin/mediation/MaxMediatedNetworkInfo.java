// Stand-in for the AppLovin SDK's mediated network info (not served), on the test class path only.
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String name;
    private final String adapterClassName;
    private final String sdkVersion;
    private final String adapterVersion;

    public MaxMediatedNetworkInfo(String name, String adapterClassName, String sdkVersion, String adapterVersion) {
        this.name = name;
        this.adapterClassName = adapterClassName;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
    }

    public String getName() {
        return name;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAdapterVersion() {
        return adapterVersion;
    }
}
