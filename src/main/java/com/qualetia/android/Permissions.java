/*
 * Reports whether ACCESS_NETWORK_STATE is granted to the calling process or to the app itself, by
 * comparing the check's result with PERMISSION_GRANTED.
 */
package com.qualetia.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells which permissions the app holds.
 */
class Permissions {
    static boolean hasAccessNetworkStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
