/*
 * Gathers app, device, network and advertising-id data and builds the common property map that
 * services attach to their requests. App and device facts are computed once and kept in a
 * synchronized map keyed by class. The network type, timestamp, customer user id and stored
 * original gaid are read again on every buildProperties call. Advertising info arrives through
 * updateAdInfo and sits in an atomic reference, so other threads read a complete object. The
 * constructor starts a session through TrackerSdk's session service, so that service must exist
 * before this provider is created.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.vellatia.sdk.tk_logger_sdk.external.TKLoggerSDK;
import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.util.NetworkUtils;
import com.vellatia.sdk.tk_logger_sdk.util.TimeFormatter;

/**
 * Service responsible for getting device information...
 */
public class DeviceInfoProvider {

    /**
     * Latest advertising identity, replaced as a whole by updateAdInfo.
     */
    public static class AdInfo {
        public String gaid; //Google advertising id
        public boolean limitAdTracking;
    }
    /**
     * App facts that stay fixed for the process, cached by getAppInfo.
     */
    public static class AppInfo {
        public String packageName, versionName, installer, appName;
        public long firstInstallTime;
    }
    /**
     * Device snapshot built on the first buildProperties call and cached. Later changes, such as a
     * locale change or a new VPN, are not picked up.
     */
    public static class DeviceInfo {
        public Locale locale;
        public String model, platform, osVersion;
        public String androidId;
        public boolean tablet, vpnActive;
        public String orientationLock, countryCode, carrier;
        public String brand, hardware;
    }

    /**
     * Holds null until updateAdInfo first runs.
     */
    public final AtomicReference<AdInfo> adInfo = new AtomicReference<>();
    public final TrackerSdk sdk;
    public final Context context;
    /**
     * Holds at most two entries, keyed by AppInfo.class and DeviceInfo.class.
     */
    public final Map<Class<?>, Object> cache;


    public DeviceInfoProvider(TrackerSdk sdk) {
        this.sdk = sdk;
        this.context = this.sdk.getContext();
        cache = Collections.synchronizedMap(new HashMap<Class<?>, Object>());

        // Needs sdk.sessionService to be set already; TrackerSdk creates that service before this
        // provider.
        refreshSession();
    }

    /**
     * Information about the app, cached after the first call.
     *
     * @return AppInfo
     */
    public AppInfo getAppInfo() {
        Object result = cache.get(AppInfo.class);
        if (result != null) return (AppInfo) result;

        ApplicationInfo appInfo = context.getApplicationInfo();
        File file = new File(appInfo.sourceDir);
        long lastModifiedTime = file.lastModified();

        PackageManager pm = context.getPackageManager();
        String installer = null;

        PackageInfo pi = null;
        try {
            // Any failure in either call leaves the package info and the installer null, and the
            // fallbacks below take over.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            installer = pm.getInstallerPackageName(appInfo.packageName);
        } catch (Throwable ignore) {
        }

        // the installer may be unknown, so fall back to an empty string
        AppInfo info = new AppInfo();
        info.packageName = appInfo.packageName;
        info.installer = installer == null ? "" : installer;
        info.appName = String.valueOf(pm.getApplicationLabel(appInfo));
        // Without package info the version name is empty. AdapterService compares this value
        // against its stored version.
        info.versionName = pi != null ? pi.versionName : "";

        // without package info, fall back to the stored SDK init time
        info.firstInstallTime = pi != null ? pi.firstInstallTime :
                (long) SharedPreferencesManager.getWithDefault("com.vellatia.sdk.sdk_init_time",
                        null, Long.class, sdk.prefs.prefs);

        // Cached only after every field is filled, so later calls skip the package manager.
        cache.put(AppInfo.class, info);

        return info;
    }

    /**
     * Current advertising id, null if it is not known yet.
     *
     * @return advertisement id
     */
    public String getGaid() {
        // A new empty AdInfo has a null gaid, so this returns null until updateAdInfo has run.
        AdInfo info = adInfo.get();
        if (info == null) info = new AdInfo();
        return info.gaid;
    }

    public final void refreshSession() {
        sdk.sessionService.startSession();
    }

    /**
     * Builds the common event properties, merged with the given ones.
     *
     * @param overrideProperties properties added on top of the common ones
     * @return the merged properties
     */
    public Map<String, Object> buildProperties(Map<String, Object> overrideProperties) {
        // A new map on each call, filled with common properties first and the caller's entries
        // last, so a caller key replaces a common key with the same name.
        Map<String, Object> properties = new HashMap<>();

        properties.put("logger_sdk_version", TKLoggerSDK.VERSION);
        properties.put("customer_user_id", sdk.sessionInfo.customerUserId);
        properties.put("time", TimeFormatter.format(System.currentTimeMillis()));

        // Null until updateAdInfo has saved a usable id.
        String originalGaid = SharedPreferencesManager.getWithDefault("com.vellatia.sdk.original_gaid",
                null, String.class, sdk.prefs.prefs);
        properties.put("original_gaid", originalGaid);

        AppInfo info = getAppInfo();
        properties.put("bundle_id", info.packageName);
        properties.put("app_version", info.versionName);
        properties.put("app_name", info.appName);
        properties.put("installer_name", info.installer);
        properties.put("init_time", TimeFormatter.format(info.firstInstallTime));
        // Set once in the TrackerSdk constructor, so it stays true for the whole first process
        // even after start marks the app as launched.
        properties.put("first_install", sdk.firstInstall);

        DeviceInfo deviceInfo;
        Object result = cache.get(DeviceInfo.class);
        if (result != null) {
            deviceInfo = (DeviceInfo) result;
        } else {
            deviceInfo = new DeviceInfo();
            deviceInfo.locale = Locale.getDefault();
            deviceInfo.model = Build.MODEL;
            deviceInfo.osVersion = Build.VERSION.RELEASE;
            deviceInfo.platform = "android";
            deviceInfo.androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            deviceInfo.brand = Build.BRAND;
            deviceInfo.hardware = Build.HARDWARE;

            // device is a tablet or not
            Point screenSize = new Point(480, 320);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();

                // API 17 and up use getRealSize, which includes system decorations; older versions
                // use getSize. Without a window manager, the default 480x320 stays in place.
                boolean realSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

                if (realSize) {
                    display.getRealSize(screenSize);
                } else {
                    display.getSize(screenSize);
                }
            }
            final int screenWidth = screenSize.x;
            final int screenHeight = screenSize.y;

            // As defined by sw600dp
            final int tabletMinSize = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    600,
                    context.getResources().getDisplayMetrics()));

            // The shorter side is compared with 600dp in pixels. At density 2.0 the threshold is
            // 1200 px, so a 1080x2340 screen has 1080 < 1200 and is not a tablet.
            int shortestSize = Math.min(screenWidth, screenHeight);

            deviceInfo.tablet = shortestSize >= tabletMinSize;

            boolean vpnInUse = false;
            try {
                // Any exception here, including a null enumeration, is logged and leaves the VPN
                // flag false.
                Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
                while (niList.hasMoreElements()) {
                    NetworkInterface intf = niList.nextElement();
                    // A substring match on the display name, so an interface such as "tun0" marks
                    // a VPN as active.
                    if ((intf.getDisplayName()).contains("tun")
                            || (intf.getDisplayName()).contains("ppp")
                            || (intf.getDisplayName()).contains("ipsec")) {
                        vpnInUse = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                Logger.logError("Utils", "Unable to check Network Interfaces", t);
            }
            deviceInfo.vpnActive = vpnInUse;

            // the current orientation lock
            int orientation = 0;
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    Configuration config = resources.getConfiguration();
                    if (config != null) {
                        // This is the current configuration orientation. Any value other than
                        // portrait or landscape maps to "none" below.
                        orientation = config.orientation;
                    }
                }
            }

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                deviceInfo.orientationLock = "portrait";
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                deviceInfo.orientationLock = "landscape";
            } else {
                deviceInfo.orientationLock = "none";
            }

            // get carrier
            if (context == null) {
                throw new IllegalArgumentException("No context specified");
            }

            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            boolean hasPermission = false;
            try {
                // The permission is checked against the host app's own package. A failure in the
                // check counts as not granted.
                if (packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName)
                        == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                }
            } catch (Throwable ignore) {
            }

            if (hasPermission) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String simCountryIso = telephonyManager.getSimCountryIso();
                    // Upper-cased with a fixed locale, so "us" becomes "US" whatever the device
                    // language is.
                    deviceInfo.countryCode = simCountryIso.toUpperCase(Locale.ENGLISH);
                    deviceInfo.carrier = telephonyManager.getNetworkOperatorName();
                }
            } else {
                // Without the phone-state permission, a fixed placeholder carrier and the default
                // locale's country are used.
                deviceInfo.carrier = "unauthorized";
                //if not permissioned use the resources country value .
                deviceInfo.countryCode = Locale.getDefault().getCountry();
            }

            cache.put(DeviceInfo.class, deviceInfo);
        }

        // Brand and model joined by a space, for example "Google" and "Pixel 7" give "Google Pixel
        // 7".
        properties.put("device_model", deviceInfo.brand + " " + deviceInfo.model);
        properties.put("hardware", deviceInfo.hardware);
        properties.put("carrier", deviceInfo.carrier);
        properties.put("client_country_code", deviceInfo.countryCode);
        // Taken from the cached locale, so it reflects the default locale from the first build.
        properties.put("language", deviceInfo.locale.getLanguage());
        properties.put("os_version", deviceInfo.osVersion);
        properties.put("platform", deviceInfo.platform);
        properties.put("android_id", deviceInfo.androidId);
        properties.put("orientation_lock", deviceInfo.orientationLock);
        properties.put("is_tablet", deviceInfo.tablet);
        // The "vs" key carries the VPN flag.
        properties.put("vs", deviceInfo.vpnActive);

        // type of the active network
        String mode;
        ConnectivityManager cm =
                (ConnectivityManager)sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The active network is queried on every call, unlike the cached device facts.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        if (activeNetwork != null) {
            int networkType = activeNetwork.getType();
            int subType = activeNetwork.getSubtype();

            if (networkType == ConnectivityManager.TYPE_WIFI) {
                mode = "wifi";
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {

                // The subtype is matched against the 2G, 3G and 4G tables in that order. A subtype
                // in none of them is reported as plain "mobile".
                if (NetworkUtils.containsInt(subType, NetworkUtils.TYPES_2G)) {
                    mode = "2g";
                } else if (NetworkUtils.containsInt(subType, NetworkUtils.TYPES_3G)) {
                    mode = "3g";
                } else if (NetworkUtils.containsInt(subType, NetworkUtils.TYPES_4G)) {
                    mode = "4g";
                } else {
                    mode = "mobile";
                }

            } else {
                // Any connection type other than Wi-Fi or mobile is reported as "unknown", the
                // same as having no active network.
                mode = "unknown";
            }
        }
        else {
            mode = "unknown";
        }
        properties.put("network", mode);

        // append parameters to the properties
        properties.putAll(overrideProperties);
        return properties;
    }

    public void updateAdInfo(AdvertisingIdClient.Info gadIdInfo) {
        // A new object is swapped in, so readers of adInfo never see a half-updated value.
        AdInfo adInfo = new AdInfo();
        adInfo.gaid = gadIdInfo.getId();
        adInfo.limitAdTracking = gadIdInfo.isLimitAdTrackingEnabled();

        this.adInfo.set(adInfo);

        // update the original fetched gaid
        String gaid = SharedPreferencesManager.getWithDefault(
                "com.vellatia.sdk.original_gaid", null, String.class, sdk.prefs.prefs);

        // Stored only when no id is saved yet, the new id is non-empty and limit-ad-tracking is
        // off. The first usable id is therefore kept, and later ids never replace it.
        if (TextUtils.isEmpty(gaid) && !TextUtils.isEmpty(gadIdInfo.getId())
            && !gadIdInfo.isLimitAdTrackingEnabled()) {
            // remember the first usable gaid
            SharedPreferencesManager.putValue("com.vellatia.sdk.original_gaid", gadIdInfo.getId(),
                    sdk.prefs.prefs, null);
        }
    }
}
