package com.qualetia.android;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A GET request to the backend with the given parameters, whose answer is a JSON object.
 */
class JsonRequest extends JsonObjectRequest {
    JsonRequest(String url, RequestParams params, Response.Listener<JSONObject> listener,
                Response.ErrorListener errorListener) {
        super(Method.GET, url + (url.contains("?") ? "&" : "?") + params.toQueryString(), listener, errorListener);
    }
}
