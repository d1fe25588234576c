package com.qualetia.android;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The parameters of a request to the backend, in the order they were put.
 */
class RequestParams {
    private final List<String> pairs = new ArrayList<String>();

    /**
     * Adds the parameter; a null value is left out.
     */
    void put(String name, String value) {
        if (value != null) {
            pairs.add(Uri.encode(name) + "=" + Uri.encode(value));
        }
    }

    /**
     * Adds the parameter once for each value.
     */
    void putRepeatable(String name, Collection<String> values) {
        for (final String value : values) {
            put(name, value);
        }
    }

    /**
     * Returns the parameters as a URL-encoded query string.
     */
    String toQueryString() {
        return TextUtils.join("&", pairs);
    }
}
