package com.qualetia.android;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Reads the properties of the device's screen.
 */
class Screen {
    /**
     * Returns the size of the display in pixels.
     */
    static Point getScreenSize(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
