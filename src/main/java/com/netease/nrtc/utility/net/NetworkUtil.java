/*
 * Classifies the active connection into the codes declared here. It asks ConnectivityManager for
 * the active network and, for mobile links, maps the TelephonyManager subtype to a generation. A
 * missing service or an unconnected network gives NETWORK_NONE, and any type or subtype not listed
 * gives NETWORK_UNKNOWN. It also names these codes and reads the operator name.
 */
package com.netease.nrtc.utility.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network probes: the active network type and the operator name.
 */
public final class NetworkUtil {
    /**
     * These codes use a different numbering from the net engine's;
     * RtcEngineImpl.convertNetworkType translates between them.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;
    public static final int NETWORK_ETHERNET = 6;
    public static final int NETWORK_UNKNOWN = 7;

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting or is suspended counts as none; only an established
        // link is classified.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // For example, connected Wi-Fi gives 1. Types such as Bluetooth or VPN fall to
        // NETWORK_UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileType(info.getSubtype());
            default:
                return NETWORK_UNKNOWN;
        }
    }

    /**
     * Subtypes are grouped by generation, so HSPAP counts as 3G, and LTE and IWLAN count as 4G.
     * NETWORK_TYPE_UNKNOWN, and any subtype not listed, gives NETWORK_UNKNOWN.
     */
    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return NETWORK_UNKNOWN;
        }
    }

    /**
     * Any code not listed, including NETWORK_UNKNOWN (7), is named UNKNOWN.
     */
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case NETWORK_NONE:
                return "NONE";
            case NETWORK_WIFI:
                return "WIFI";
            case NETWORK_2G:
                return "2G";
            case NETWORK_3G:
                return "3G";
            case NETWORK_4G:
                return "4G";
            case NETWORK_5G:
                return "5G";
            case NETWORK_ETHERNET:
                return "ETHERNET";
            default:
                return "UNKNOWN";
        }
    }

    public static String getOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the telephony service is not available.
        return manager == null ? null : manager.getNetworkOperatorName();
    }
}
