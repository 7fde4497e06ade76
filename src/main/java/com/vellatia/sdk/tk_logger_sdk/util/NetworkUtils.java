package com.vellatia.sdk.tk_logger_sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Provides network-related utility methods
 *
 */
public class NetworkUtils {

    public static final int[] TYPES_2G = {
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_IDEN
    };

    public static final int[] TYPES_3G = {
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_EHRPD
    };

    public static final int[] TYPES_4G = {
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_LTE
    };

    /**
     * Checks if the device is connected to a network.
     *
     * @param context The application context
     * @return true if connected to a network or the connectivity service is unavailable, false otherwise
     */
    public static boolean isNetworkConnected(final Context context) {
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (service != null) {
            ConnectivityManager conn = (ConnectivityManager) service;
            NetworkInfo networkInfo = conn != null ? conn.getActiveNetworkInfo() : null;
            return networkInfo != null && networkInfo.isConnected();
        }
        return true;
    }

    /**
     * Checks if a value exists in an array.
     *
     * @param value The value to check for
     * @param group The array to search in
     * @return true if the value is found in the array, false otherwise
     */
    public static boolean containsInt(int value, int[] group) {
        for (int item : group) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
