/*
 * Fluent builder for one image load. Each setter stores its value and returns the same builder.
 * into() hands them, with the target ImageView, to the fragment's sendRequest. Options left unset
 * stay null, and position stays 0.
 */
package com.fendavan.sdk.http.imageloader;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.ImageView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Collects url, cache and list position of one image load; into() starts it.
 */
public class RokoImageRequestBuilder {

    private final RequestExecutorFragment fragment;
    private Cache cache;
    private RecyclerView recyclerView;
    private int position;
    private String url;

    RokoImageRequestBuilder(RequestExecutorFragment fragment) {
        this.fragment = fragment;
    }

    public RokoImageRequestBuilder cache(Cache cache) {
        this.cache = cache;
        return this;
    }

    public RokoImageRequestBuilder withRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public RokoImageRequestBuilder withPosition(int position) {
        this.position = position;
        return this;
    }

    public RokoImageRequestBuilder load(String url) {
        this.url = url;
        return this;
    }

    public void into(ImageView imageView) {
        // With no fragment (null activity) or no URL, nothing is loaded and the ImageView is left
        // as it is.
        if (fragment == null || url == null) {
            return;
        }
        try {
            // The string is parsed into a URL here. A malformed one is logged and dropped rather
            // than thrown to the caller.
            fragment.sendRequest(new URL(url), imageView, cache, recyclerView, position);
        } catch (MalformedURLException e) {
            Log.e(RequestExecutorFragment.TAG, "bad image url " + url);
        }
    }
}
