/*
 * Loads one image into a GifView from a disk cache or over HTTP, handling both still bitmaps and
 * animated Movies. Subclasses supply the cache key and a check that decides at delivery time
 * whether the result should still be shown. load does the cache lookup and decoding on a
 * background thread and posts the result to the UI thread. On a miss it downloads, caches the raw
 * bytes and tries Movie decoding first; when that fails it decodes a downsampled bitmap and hands
 * it back to the cache marked as not animated.
 */
package com.fendavan.sdk.instabot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.ResponseStream;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;
import com.fendavan.sdk.http.imageloader.Cache;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.instabot.gif.GifView;
import com.fendavan.sdk.tools.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class LoadTask {

    /**
     * Fixed at construction from buildKey and used for every cache read and write of this task.
     */
    protected final String key;
    protected Request request;
    protected GifView image;
    private int imageHeight;
    private int imageWidth;
    private Cache cache;
    /**
     * Set only when load takes the network path; stays null on a cache hit, so stop has nothing to
     * cancel then.
     */
    private Call<ResponseStream, String> responseCall;

    public LoadTask(final String url,
                    final GifView image,
                    final int imageWidth,
                    final int imageHeight,
                    final Cache cache) {
        request = new Request(url);
        this.image = image;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        this.cache = cache;

        // buildKey is called last so it can use request, image, the sizes and cache, but a
        // subclass's own fields are not yet initialised when the superclass constructor runs.
        key = buildKey();
    }

    public String getKey() {
        return key;
    }

    protected abstract String buildKey();

    protected abstract boolean check();

    /**
     * Stops the pending download if one was started; after that the success callback is not
     * expected to run.
     */
    public void stop() {
        if (responseCall != null) {
            responseCall.stop();
        }
    }

    public void load() {

        ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {

                    // The cached isAnimated flag picks the decoder: only an explicit false gives a
                    // Bitmap, while true or a missing value is decoded as a Movie.
                    if (cache.contains(key)) {
                        try {
                            final Map<String, Object> info = cache.readInfo(key);
                            if (Boolean.FALSE.equals(info.get("isAnimated"))) {
                                final Bitmap bitmap = BitmapFactory.decodeStream(cache.read(key));
                                applyBitmap(bitmap);
                            } else {
                                final Movie movie = Movie.decodeStream(cache.read(key));
                                applyMovie(movie);
                            }
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The request is built once in the constructor, so each load re-requests
                        // the same URL.
                        responseCall = RokoHttp.openStream(request);
                        responseCall.onSuccess(new OnSuccessCallback<ResponseStream>() {
                            @Override
                            public void success(final ResponseStream response) {
                                // The raw response is written to the cache first so it can be read
                                // several times below: once for the Movie attempt, once for
                                // bounds, once for the real decode.
                                cache.write(key, response.getInputStream());

                                try {
                                    final Map<String, Object> info = new HashMap<String, Object>();
                                    final Movie movie = Movie.decodeStream(cache.read(key));
                                    // A null Movie is taken to mean a still image, which goes
                                    // through the bitmap path and is marked not animated.
                                    if (movie == null) {
                                        info.put("isAnimated", false);
                                        final BitmapFactory.Options options = new BitmapFactory.Options();
                                        // With inJustDecodeBounds only outWidth and outHeight are
                                        // filled, so the full image is not loaded just to measure
                                        // it.
                                        options.inJustDecodeBounds = true;
                                        InputStream bounds = cache.read(key);
                                        BitmapFactory.decodeStream(bounds, null, options);
                                        bounds.close();
                                        options.inSampleSize = 1;
                                        // Doubles the sample size while a further halving still
                                        // meets both targets, e.g. a 1000x800 image for 200x150
                                        // gives 1, 2, then 4 (250x200) and stops since 1000/8 is
                                        // 125 < 200; a target width or height of 0 keeps size 1.
                                        while (imageWidth > 0 && imageHeight > 0
                                                && options.outWidth / (options.inSampleSize * 2) >= imageWidth
                                                && options.outHeight / (options.inSampleSize * 2) >= imageHeight) {
                                            options.inSampleSize *= 2;
                                        }
                                        options.inJustDecodeBounds = false;
                                        final Bitmap bitmap = BitmapFactory.decodeStream(cache.read(key), null, options);
                                        applyBitmap(bitmap);
                                        // The bitmap, options and the info map with isAnimated
                                        // false go to the cache under the same key, which is what
                                        // the cache-hit branch later reads with readInfo.
                                        cache.write(key, bitmap, options, info);
                                    } else {
                                        applyMovie(movie);
                                    }
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
    }

    /**
     * Posts to the UI thread and sets the bitmap only if check() still holds at that moment;
     * otherwise the result is dropped.
     */
    private void applyBitmap(final Bitmap bitmap) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (check()) {
                    image.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Same gate as applyBitmap, for animated images shown through setMovie.
     */
    private void applyMovie(final Movie movie) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (check()) {
                    image.setMovie(movie);
                }
            }
        });
    }
}
