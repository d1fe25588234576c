/*
 * Serializes a TextView's position, size, padding and text styling into a JSON object for layout
 * reporting.
 */
package com.qualetia.android;

import android.graphics.Typeface;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class FormatSerializer {

    /**
     * Appends the textView specific properties to the JSONObject provided.
     */
    static void appendTextViewProps(JSONObject jsonObject, TextView textView) throws JSONException {
        // Position is relative to the parent, in pixels, as View.getTop and getLeft report it.
        jsonObject.put("top", textView.getTop());
        jsonObject.put("left", textView.getLeft());
        jsonObject.put("height", textView.getHeight());
        jsonObject.put("width", textView.getWidth());

        // Compound padding includes space taken by compound drawables, not only the view's own
        // padding.
        jsonObject.put("padding_bottom", textView.getCompoundPaddingBottom());
        jsonObject.put("padding_right", textView.getCompoundPaddingRight());
        jsonObject.put("padding_left", textView.getCompoundPaddingLeft());
        jsonObject.put("padding_top", textView.getCompoundPaddingTop());

        jsonObject.put("align", textView.getGravity());
        // Text size is in pixels, as getTextSize reports it.
        jsonObject.put("font_size", textView.getTextSize());
        // Alpha is masked off, so a half-transparent red 0x80FF0000 is sent as #FF0000.
        jsonObject.put("color", String.format("#%06X", 0xFFFFFF & textView.getCurrentTextColor()));

        Typeface typeface = textView.getTypeface();
        // A null typeface reports both bold and italic as false.
        jsonObject.put("bold", typeface != null && typeface.isBold());
        jsonObject.put("italic", typeface != null && typeface.isItalic());
    }
}
