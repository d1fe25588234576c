package com.qualetia.android;

/**
 * Checks of the arguments passed to the SDK.
 */
class Preconditions {
    static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }
}
