package com.qualetia.android;

import android.text.TextUtils;

/**
 * Helpers for enums.
 */
class Enums {
    /**
     * Returns the constant of the enum with the given name, or null when the name is empty or names none.
     */
    static <E extends Enum<E>> E valueIfPresent(Class<E> enumClass, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
