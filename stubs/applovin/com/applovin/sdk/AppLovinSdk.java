// Stand-in for the AppLovin SDK (not served), on the test class path only: one instance per
// process, holding the SDK key and the mediated networks that the app set up.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.ArrayList;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    public String sdkKey;
    public final ArrayList<MaxMediatedNetworkInfo> mediatedNetworks = new ArrayList<>();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public ArrayList<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        return mediatedNetworks;
    }
}
