/*
 * Starts an image load for an activity. It finds the RequestExecutorFragment under its tag or adds
 * a new one, and wraps it in a request builder.
 */
package com.fendavan.sdk.http.imageloader;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Entry of the image loader: requests run in a retained headless RequestExecutorFragment of the
 * activity.
 */
public class RokoImageLoader {

    public static RokoImageRequestBuilder with(Activity activity) {
        RequestExecutorFragment fragment = null;
        // A null activity yields a builder with no fragment, whose into() then loads nothing.
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            fragment = (RequestExecutorFragment) fm.findFragmentByTag(RequestExecutorFragment.TAG);
            if (fragment == null) {
                fragment = new RequestExecutorFragment();
                fm.beginTransaction().add(fragment, RequestExecutorFragment.TAG).commitAllowingStateLoss();
            }
        }
        return new RokoImageRequestBuilder(fragment);
    }
}
