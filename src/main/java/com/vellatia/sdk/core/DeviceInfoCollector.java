/*
 * Builds one flat map of app and device parameters that describes this install, and caches the
 * parts that cost the most to gather. getDeviceParams takes app details from getAppInfo and device
 * details from the class-keyed cache. The first complete call measures the DeviceData fields and
 * stores them, and later calls on the same collector reuse them. The context comes from SdkCore
 * when the collector is built, so SdkCore.init must have set it first. The last two values are
 * read fresh from core.pushReporter on each call, so that reporter must exist by then.
 */
package com.vellatia.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.vellatia.sdk.external.TKUserServiceSDK;
import com.vellatia.sdk.util.TextUtil;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoCollector {

    public final Context context;
    /**
     * Holds at most one entry per class, AppInfo or DeviceData, for the life of this collector.
     * The synchronized wrapper makes each get and put atomic, but check-then-put is not: two
     * threads can both build a value, and the later put wins.
     */
    public final Map<Class<?>, Object> cache;
    public final SdkCore core;

    public DeviceInfoCollector(SdkCore core) {
        this.core = core;
        this.context = core.getContext();
        this.cache = Collections.synchronizedMap(new HashMap());
    }

    /**
     * Each call returns a new HashMap, so callers may change it freely. Values can be null: for
     * example, carrier and country stay null when the permission is granted but no
     * TelephonyManager is returned.
     */
    public Map<String, Object> getDeviceParams() {
        HashMap params = new HashMap();
        
        params.put("user_service_sdk_version", TKUserServiceSDK.VERSION);
        AppInfo appInfo = getAppInfo();
        params.put("bundle_id", appInfo.packageName);
        params.put("app_version", appInfo.versionName);
        params.put("app_name", appInfo.appName);
        
        DeviceData deviceData = (DeviceData) cache.get(DeviceData.class);
        if (deviceData == null) {
            deviceData = new DeviceData();
            deviceData.model = Build.BRAND + " " + Build.MODEL;
            deviceData.osVersion = Build.VERSION.RELEASE;
            deviceData.platform = "android";
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null Android ID becomes an empty string, so the android_id entry is never null.
            deviceData.androidId = androidId == null ? "" : androidId;
            boolean hasVpn = false;
            try {
                // Matches substrings of each interface's display name, so "tun0" or "ppp1" sets
                // the flag and stops the loop. Any exception leaves the flag false, because the
                // only earlier assignment to true is followed by a break.
                Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
                if (intfs != null) {
                    while (intfs.hasMoreElements()) {
                        NetworkInterface networkInterface = intfs.nextElement();
                        String name = networkInterface.getDisplayName();
                        if (name.contains("tun") || name.contains("ppp") || name.contains("ipsec")) {
                            hasVpn = true;
                            break;
                        }
                    }
                }
            } catch (Throwable ec) {
            }
            deviceData.vpnActive = hasVpn;
            deviceData.language = Locale.getDefault().getLanguage();

            String tags = Build.TAGS;
            // A build whose tags contain "test-keys" counts as rooted at once, and the file probes
            // below are skipped.
            boolean isRooted = tags != null && tags.contains("test-keys");

            if (!isRooted) {
                String[] paths = {
                        "/su", "/su/bin/su", "/sbin/su", "/data/local/xbin/su", "/data/local/bin/su", 
                        "/data/local/su", "/system/xbin/su", "/system/bin/su", "/system/sd/xbin/su",
                        "/system/bin/failsafe/su", "/system/bin/cufsdosck", "/system/xbin/cufsdosck",
                        "/system/bin/cufsmgr", "/system/xbin/cufsmgr", "/system/bin/cufaevdd",
                        "/system/xbin/cufaevdd", "/system/bin/conbb", "/system/xbin/conbb"
                };
                // Checks each path for existence in order and stops at the first one found. It
                // does not open or run the file.
                for (String path : paths) {
                    if (new File(path).exists()) {
                        isRooted = true;
                        break;
                    }
                }
            }
            deviceData.rooted = isRooted;

            if (this.context != null) {
                String packageName = this.context.getPackageName();
                PackageManager pm = this.context.getPackageManager();
                boolean hasPermission = false;
                try {
                    // A failed permission lookup is treated the same as a denied permission.
                    hasPermission = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName) == PackageManager.PERMISSION_GRANTED;
                } catch (Throwable ec) {
                    hasPermission = false;
                }
                if (hasPermission) {
                    TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        // The SIM country ISO is upper-cased with a fixed English locale, so "us"
                        // becomes "US" on any device language.
                        deviceData.countryCode = tm.getSimCountryIso().toUpperCase(Locale.ENGLISH);
                        deviceData.carrier = tm.getNetworkOperatorName();
                    }
                } else {
                    // Without the permission the carrier holds a fixed marker string, and the
                    // country falls back to the default locale's region, such as "US" for en_US.
                    deviceData.carrier = "unauthorized";
                    deviceData.countryCode = Locale.getDefault().getCountry();
                }

                AdInfo adInfo;
                // The advertising ID is requested only when the Play services class can be loaded.
                if (hasGoogleAdsSdk()) {
                    try {
                        adInfo = new AdInfo();
                        // This call blocks and may not run on the main thread. Any failure there
                        // leaves the empty AdInfo, so no advertising ID is recorded.
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                        adInfo.advertisingId = info.getId();
                    } catch (Throwable e) {
                        // GMS exception — fall through to empty AdInfo
                        adInfo = new AdInfo();
                    }
                } else {
                    adInfo = new AdInfo();
                }

                // An empty ID leaves deviceData.advertisingId null, and the gaid entry below is
                // then null.
                if (TextUtil.isNotEmpty(adInfo.advertisingId)) {
                    deviceData.advertisingId = adInfo.advertisingId;
                }

                // The cache is filled only on this path, after every field has been computed.
                this.cache.put(DeviceData.class, deviceData);
            } else {
                throw new IllegalArgumentException("No context specified");
            }
        }

        params.put("device_model", deviceData.model);
        params.put("carrier", deviceData.carrier);
        params.put("client_country_code", deviceData.countryCode);
        params.put("language", deviceData.language);
        params.put("os_version", deviceData.osVersion);
        params.put("platform", deviceData.platform);
        
        params.put("android_id", deviceData.androidId);
        // The VPN and root flags go into the map as Boolean objects, not as strings.
        params.put("vs", deviceData.vpnActive);
        // This key is always present with a null value.
        params.put("network", null);
        params.put("gaid", deviceData.advertisingId);
        params.put("is_customized", deviceData.rooted);

        // Attach the customer user id and the AppsFlyer device id
        params.put("customer_user_id", core.pushReporter.customerUserId);
        // These two values are read at call time and never cached, so a later change on the
        // reporter shows in the next map. Each stays null until something sets it.
        params.put("appsflyer_device_id", core.pushReporter.appsflyerDeviceId);
        return params;
    }

    /**
     * Probes for the advertising-ID client by class name. A load failure of any kind returns
     * false, and the empty-name branch cannot be reached with this constant.
     */
    public final boolean hasGoogleAdsSdk() {
        String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        if (!TextUtils.isEmpty(className)) {
            try {
                Class.forName(className);
                return true;
            } catch (Throwable e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the cached AppInfo when present. Otherwise it builds and caches one, with an empty
     * versionName if the package lookup throws.
     */
    public AppInfo getAppInfo() {
        AppInfo appInfo = (AppInfo)this.cache.get(AppInfo.class);
        if (appInfo != null) {
            return appInfo;
        } else {
            ApplicationInfo applicationInfo = this.context.getApplicationInfo();
            PackageManager packageManager = this.context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            } catch (Throwable e) {
                packageInfo = null;
            }

            appInfo = new AppInfo();
            appInfo.packageName = applicationInfo.packageName;
            appInfo.appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
            appInfo.versionName = packageInfo != null ? packageInfo.versionName : "";
            this.cache.put(AppInfo.class, appInfo);
            return appInfo;
        }
    }

    public static class AppInfo {
        public String packageName;
        public String versionName;
        public String appName;
    }

    /**
     * The constructor sets the ID to an empty string, so an AdInfo that was never filled reads as
     * having no ID.
     */
    public static class AdInfo {
        public String advertisingId;

        public AdInfo() {
            this.advertisingId = "";
        }
    }

    /**
     * Filled once per collector inside getDeviceParams, then read only.
     */
    public static class DeviceData {
        public String model;
        public String carrier;
        public String androidId;
        public String countryCode;
        public String language;
        public String osVersion;
        public String platform;
        public boolean vpnActive;
        public boolean rooted;
        public String advertisingId;
    }
}
