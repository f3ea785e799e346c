/*
 * Image receiver given a raw stream and its cache key; the fragment leaves closing that stream to
 * the receiver.
 */
package com.fendavan.sdk.http.imageloader;

import java.io.InputStream;

public interface ImageStreamTarget {

    String getUrl();

    void setUrl(String url);

    void setPlaceholder(int resId);

    void setImageStream(InputStream in, String key);

}
