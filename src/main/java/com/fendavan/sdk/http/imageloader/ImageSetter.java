/*
 * Holds a view id and a bitmap so the bitmap can be applied later to an activity; the id must
 * resolve to an ImageView there.
 */
package com.fendavan.sdk.http.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageSetter {
    private int id;
    private Bitmap bitmap;

    public ImageSetter(int id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public void setBitmap(Activity activity) {
        ((ImageView) activity.findViewById(id)).setImageBitmap(bitmap);
    }
}
