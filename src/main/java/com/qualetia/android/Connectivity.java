/*
 * Classifies the device's active network into a small status enum for the connection-type request
 * param. getConnectionType checks the network-state permission first, then whether the active
 * network is connected, then its type; toUrlString collapses the five statuses into three strings.
 */
package com.qualetia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class Connectivity {
    private static NetworkInfo getNetworkInfo(Context context) {
        // Without the permission no network info is read, which getConnectionType turns into
        // UNKNOWN.
        if (!Permissions.hasAccessNetworkStatePermission(context)) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    enum NetworkStatus {
        CONNECTED_WIFI, CONNECTED_MOBILE, CONNECTED_OTHER, DISCONNECTED, UNKNOWN;

        /**
         * Only wifi and mobile have their own strings; CONNECTED_OTHER, DISCONNECTED and UNKNOWN
         * all send "unknown".
         */
        String toUrlString() {
            if (this == CONNECTED_WIFI) {
                return "wifi";
            }

            if (this == CONNECTED_MOBILE) {
                return "mobile";
            }

            return "unknown";
        }
    }

    static NetworkStatus getConnectionType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return NetworkStatus.UNKNOWN;
        }

        if (!info.isConnected()) {
            return NetworkStatus.DISCONNECTED;
        }

        // WiMAX counts as wifi and every listed mobile subtype as mobile; any other type, such as
        // ethernet or Bluetooth, falls through to CONNECTED_OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return NetworkStatus.CONNECTED_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return NetworkStatus.CONNECTED_MOBILE;
        }

        return NetworkStatus.CONNECTED_OTHER;
    }
}
