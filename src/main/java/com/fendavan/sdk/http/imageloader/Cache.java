/*
 * Key-addressed store for image data. Each entry holds a byte payload, written from a stream or a
 * compressed bitmap, plus a map of extra info that is read back separately.
 */
package com.fendavan.sdk.http.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public interface Cache {


    boolean contains(String key);
    InputStream read(String key) throws IOException;
    Map readInfo(String key) throws IOException;
    void write(String key, InputStream is);
    void write(String key, Bitmap bitmap, BitmapFactory.Options options);
    void write(String key, Bitmap bitmap, BitmapFactory.Options options, Map<String, ?> map);
}
