/*
 * Starts image downloads into views through DownloadImageTask, sharing one static executor and one
 * static in-memory cache among all instances. The first instance built while
 * Settings.cacheImageInMemory is on creates the cache. An instance built while it is off passes
 * the existing cache, or null if none exists.
 */
package com.fendavan.sdk.http;

import android.widget.ImageView;

import com.fendavan.sdk.rokomobi.Settings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageDownloadManager {

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static Executor THREAD_POOL_EXECUTOR;
    private static final BlockingQueue<Runnable> sPool =
            new LinkedBlockingQueue<>();
    private static InMemoryImageCache inMemoryImageCache;

    static {
        // Core size 1 with an unbounded queue, so extra tasks wait in sPool instead of opening new
        // threads.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS, sPool);
    }

    /**
     * A positive count replaces the static executor for every instance, including ones already
     * built; zero or less keeps the current executor.
     */
    public ImageDownloadManager (int threadsCount) {
        this();
        if (threadsCount > 0)
            setExecutor(Executors.newFixedThreadPool(threadsCount));
    }

    public ImageDownloadManager() {
        if (Settings.cacheImageInMemory && inMemoryImageCache == null) {
            inMemoryImageCache = new InMemoryImageCache();
        }

    }

    /**
     * Affects later loadImage calls only; tasks already submitted stay on the old executor.
     */
    public static void setExecutor(Executor executor) {
        THREAD_POOL_EXECUTOR = executor;
    }

    /**
     * Each call creates a fresh task, because an AsyncTask may be executed only once.
     */
    public void loadImage(String url, ImageView imageView) {
        new DownloadImageTask(imageView, inMemoryImageCache)
                .executeOnExecutor(THREAD_POOL_EXECUTOR, url);
    }
}
