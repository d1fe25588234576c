package com.qualetia.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Shows a newly loaded bitmap by fading over from what the view showed before.
 */
class CrossFadeDrawable {
    private static final int FADE_MILLIS = 200;

    static void setBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable previous = imageView.getDrawable();
        // A view still showing an earlier fade fades over from that fade's bitmap, so fades don't nest.
        if (previous instanceof TransitionDrawable) {
            previous = ((TransitionDrawable) previous).getDrawable(1);
        }
        final TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                previous != null ? previous : new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(imageView.getResources(), bitmap)});
        transition.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transition);
        transition.startTransition(FADE_MILLIS);
    }
}
