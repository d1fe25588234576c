package com.qualetia.android;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
class LogHelper {
    private static final String TAG = "Namo";

    static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    /**
     * Formats the message only when arguments are given, so that a plain message may hold a '%'.
     */
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
