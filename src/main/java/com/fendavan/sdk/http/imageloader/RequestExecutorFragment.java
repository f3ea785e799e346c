/*
 * Retained fragment that loads images from URLs into ImageViews, ImageStreamTargets or views found
 * by id, optionally through a Cache. Downloads run on a background thread through ThreadUtils and
 * RokoHttp, while view updates are posted to the UI thread. For RecyclerView rows it registers one
 * RecyclerViewScrollListener per RecyclerView and checks isVisible(position) before it delivers;
 * hidden rows are either marked changed or dropped. Target sizes live in the shared reqWidth and
 * reqHeight fields, and bitmaps decoded while no activity is attached wait in imageSetters until
 * onActivityCreated.
 */
package com.fendavan.sdk.http.imageloader;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.ResponseStream;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.http.request.RequestMethod;
import com.fendavan.sdk.tools.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestExecutorFragment extends Fragment {

    // Constants
    // ***************************************************************************************

    public static final String TAG = "RequestExecutorFragment";
    private static final String dTAG = "FragmentLifecycle";


    // Variables
    // ***************************************************************************************

    private int reqHeight;
    /**
     * Both size fields are shared by every request and overwritten by each initReqParams call;
     * sendRequestInternal copies them under the fragment lock.
     */
    private int reqWidth;

    /**
     * Copy-on-write, so setters can be added while onActivityCreated iterates the list.
     */
    public List<ImageSetter> imageSetters = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let an entry go once its RecyclerView is otherwise unreachable; in the checks
     * below, a non-null RecyclerView without an entry counts as not visible.
     */
    private Map<RecyclerView, RecyclerViewScrollListener> scrollListeners = new WeakHashMap<>();
    private Map<ImageView, SetIntoImageViewOperation> operationsMap = new WeakHashMap<>();


    // Constructor
    // ***************************************************************************************

    public RequestExecutorFragment() {
        // A retained instance survives configuration changes, so these maps and the queued setters
        // are kept while the activity is recreated; onActivityCreated then runs for the new
        // activity.
        setRetainInstance(true);
    }

    // Methods
    // ***************************************************************************************

    public void sendRequest(final URL url, final ImageView imageView, final Cache diskCache, final RecyclerView recycler, final int position) {
        // Clears the view first, so a reused view does not keep its previous image while the new
        // one loads.
        imageView.setImageDrawable(null);
        registerRecyclerViewScrollListener(recycler);

        sendRequestInternal(url, imageView, diskCache, recycler, position);
    }

    private void registerRecyclerViewScrollListener(RecyclerView rv) {
        // Adds at most one listener per RecyclerView; a null recycler skips registration and is
        // later treated as always visible.
        if (rv != null && !scrollListeners.containsKey(rv)) {
            scrollListeners.put(rv, new RecyclerViewScrollListener());
            rv.addOnScrollListener(scrollListeners.get(rv));
        }
    }

    public void sendRequest(final URL url, final ImageStreamTarget imageTarget, final Cache diskCache, final RecyclerView recycler, final int position) {
        // The stream variant keys the cache by the URL string alone, with no size prefix.
        final String key = url.toString();

        registerRecyclerViewScrollListener(recycler);

        if (!useCache(diskCache) || !diskCache.contains(key)) {
            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "sendRequest " + key);
                    ResponseStream response = RokoHttp.getStream(new Request(url.toString()));
                    if (response.hasError()) {
                        return;
                    }
                    InputStream in = response.getInputStream();
                    // When caching, the response body is copied into the cache and the target then
                    // gets a fresh stream read back from it; if that read fails, the image is
                    // dropped.
                    if (useCache(diskCache)) {
                        diskCache.write(key, response.getInputStream());
                        try {
                            in = diskCache.read(key);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    // This runs on the background thread, so for a download setImageStream is
                    // called off the UI thread, unlike on the cache-hit path below.
                    if (recycler == null || scrollListeners.containsKey(recycler) && scrollListeners.get(recycler).isVisible(position)) {
                        imageTarget.setImageStream(in, key);
                    } else {
                        // Reached only with a non-null recycler; the stream is closed and the row
                        // is marked changed so its adapter binds it again.
                        closeQuietly(in);
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recycler.getAdapter().notifyItemChanged(position);
                            }
                        });
                    }
                }
            });
        } else {
            try {
                // The cached stream is opened on the calling thread and then handed to the UI
                // thread.
                final InputStream in = diskCache.read(key);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the runnable runs, since the row may have scrolled in
                        // or out during the delay; if the row is still hidden, its stream is
                        // closed.
                        if (recycler != null && (!scrollListeners.containsKey(recycler) || !scrollListeners.get(recycler).isVisible(position))) {
                            Log.e(TAG, "hidden " + key);
                            closeQuietly(in);
                        } else {
                            imageTarget.setImageStream(in, key);
                        }
                    }
                };

                // Delay when the item is in a recyclerview but not visible yet
                if (recycler != null && (!scrollListeners.containsKey(recycler) || !scrollListeners.get(recycler).isVisible(position))) {
                    // One retry after 100 ms; nothing more is tried if the row is still hidden by
                    // then.
                    ThreadUtils.runOnUiThreadWithDelay(r, 100);
                } else {
                    ThreadUtils.runOnUiThread(r);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendRequestInternal(final URL url, final ImageView imageView, final Cache diskCache, final RecyclerView recycler, final int position) {
        final int width;
        final int height;
        // The lock keeps this call's width and height together, since another call may rewrite the
        // shared fields between initReqParams and the copy.
        synchronized (this) {
            initReqParams(imageView);
            width = reqWidth;
            height = reqHeight;
        }
        // The ints add before the string is joined: height 200 and width 300 give the prefix 500
        // followed by the URL.
        final String key = height + width + url.toString();

        if (!useCache(diskCache) || !diskCache.contains(key)) {
            ThreadUtils.runOnBackground(new Runnable() {

                @Override
                public void run() {
                    // A failed response ends the task without any change to the view.
                    ResponseStream response = RokoHttp.getStream(new Request(url.toString()));
                    if (response.hasError()) {
                        return;
                    }

                    try {
                        // calculateSize fetches the URL a second time, only to read the image
                        // bounds before the full decode.
                        BitmapFactory.Options options = calculateSize(url, width, height);
                        InputStream responseIn = response.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(responseIn, null, options);
                        closeQuietly(responseIn);

                        if (useCache(diskCache)) {
                            // The cache stores the decoded, downsampled bitmap, so later hits
                            // decode it at that size without options.
                            diskCache.write(key, bitmap, options);
                        }

                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Visible rows get the bitmap; otherwise the row is marked changed
                                // so its adapter binds it again.
                                if (recycler == null || scrollListeners.containsKey(recycler) && scrollListeners.get(recycler).isVisible(position)) {
                                    imageView.setImageBitmap(bitmap);
                                } else {
                                    recycler.getAdapter().notifyItemChanged(position);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                // Cache hits are read and decoded on the calling thread before anything is posted.
                InputStream cached = diskCache.read(key);
                final Bitmap bitmap = BitmapFactory.decodeStream(cached);
                closeQuietly(cached);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // If the row is still hidden when this runs, the bitmap is discarded and
                        // the cleared view stays empty, since no rebind is requested on this path.
                        if (recycler == null || scrollListeners.containsKey(recycler) && scrollListeners.get(recycler).isVisible(position)) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                };

                // If it's in a recyclerview
                if (recycler != null && (!scrollListeners.containsKey(recycler) || !scrollListeners.get(recycler).isVisible(position))) {
                    ThreadUtils.runOnUiThreadWithDelay(r, 100);
                } else {
                    ThreadUtils.runOnUiThread(r);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the view's laid-out size, and a null view keeps the previous values. Before layout both
     * are 0, so the display size is used instead; if only one is 0, both are kept as they are.
     */
    private void initReqParams(ImageView iv) {
        if (iv != null) {
            reqHeight = iv.getHeight();
            reqWidth = iv.getWidth();
        }

        Activity activity = getActivity();

        if (reqHeight == 0 && reqWidth == 0 && activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            reqHeight = metrics.heightPixels;
            reqWidth = metrics.widthPixels;
        }
    }

    /**
     * Same sizing, but the view is found by id in the current activity; with no activity attached
     * it returns early and leaves the fields unchanged.
     */
    private void initReqParams(int imageId) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        View view = activity.findViewById(imageId);

        if (view != null) {
            reqHeight = view.getHeight();
            reqWidth = view.getWidth();
        }

        if (reqHeight == 0 && reqWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            reqHeight = metrics.heightPixels;
            reqWidth = metrics.widthPixels;
        }
    }

    /**
     * Uncached load into a view by id: sizes come from that view, then a GET is sent, and failures
     * are ignored.
     */
    public void sendRequest(final URL url, final int imageId) {
        initReqParams(imageId);

        RokoHttp.send(new Request(url.toString(), RequestMethod.GET), new ResponseCallback() {
            @Override
            public void success(Response response) {
                try {
                    // Reads the shared size fields when the response arrives; if either is not
                    // positive, the image decodes at full size.
                    if (reqWidth > 0 && reqHeight > 0) {
                        BitmapFactory.Options options = calculateSize(url, reqWidth, reqHeight);
                        decodeAndSetBitmap(response.getInputStream(), imageId, options);
                    } else {
                        decodeAndSetBitmap(response.getInputStream(), imageId);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(Response response) {
            }
        });
    }

    /**
     * Reads only the bounds, from a separate stream opened on the URL, then picks an integer
     * sample size. Width is checked first, and height only if the width fits. For example,
     * 2000x1500 with target 500x500 gives 2000 / 500 = 4, and 800x1200 with target 1000x600 gives
     * 1200 / 600 = 2; a zero target dimension is skipped, and 1 means full size.
     */
    private BitmapFactory.Options calculateSize(URL url, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        InputStream boundsIn = url.openStream();
        BitmapFactory.decodeStream(boundsIn, null, options);
        closeQuietly(boundsIn);

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth && reqWidth != 0) {
            inSampleSize = width / reqWidth;
        } else if (height > reqHeight && reqHeight != 0) {
            inSampleSize = height / reqHeight;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        return options;
    }

    /**
     * Cache-first load into a view by id. diskCache must be non-null, since this overload has no
     * useCache check, and any IOException from read, a miss included, starts a download.
     */
    public void sendRequest(final URL url, final int imageId, final Cache diskCache) {
        initReqParams(imageId);
        final String key = reqHeight + reqWidth + url.toString();

        try {
            InputStream is = diskCache.read(key);

            decodeAndSetBitmap(is, imageId);
            closeQuietly(is);
        } catch (IOException e) {
            RokoHttp.send(new Request(url.toString(), RequestMethod.GET), new ResponseCallback() {
                @Override
                public void success(Response response) {
                    try {
                        BitmapFactory.Options options = calculateSize(url, reqWidth, reqHeight);
                        Bitmap bitmap = BitmapFactory.decodeStream(response.getInputStream(), null, options);

                        diskCache.write(key, bitmap, options);

                        // After storing the bitmap it calls itself, so the bitmap is shown through
                        // the cache-hit branch above.
                        sendRequest(url, imageId, diskCache);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void failure(Response response) {
                }
            });
        }
    }

    private void decodeAndSetBitmap(InputStream is, int imageId) {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        setBitmap(bitmap, imageId);
    }

    private void decodeAndSetBitmap(InputStream is, int imageId, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        setBitmap(bitmap, imageId);
    }

    /**
     * Fades alpha from 0 to 1 over 750 ms, slowing toward the end; each call makes a new instance.
     */
    private Animation getFadeInAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(750);
        return alphaAnimation;
    }


    /**
     * A null cache means no caching: every request downloads and nothing is stored.
     */
    private boolean useCache(Cache diskCache) {
        return diskCache != null;
    }

    private void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no activity attached, the bitmap is queued for onActivityCreated; otherwise the
     * activity is checked again on the UI thread, because it may detach before the runnable runs.
     */
    private void setBitmap(final Bitmap bitmap, final int imageId) {
        if (getActivity() == null) {
            imageSetters.add(new ImageSetter(imageId, bitmap));
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        imageSetters.add(new ImageSetter(imageId, bitmap));
                        return;
                    }
                    ImageView imageView = (ImageView) activity.findViewById(imageId);
                    // A missing view means the bitmap is dropped without any log.
                    if (imageView == null) return;
                    imageView.setAnimation(getFadeInAnimation());
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Closes the input stream before returning in every case, and read errors are swallowed.
     */
    private ByteArrayOutputStream toByteArrayOutputStream(InputStream is) {
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (is.read(buffer) != -1) {
                baos.write(buffer);
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return baos;
    }

    // Override methods
    // ***************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lifecycle overrides only log under dTAG; the base Fragment returns null here, so
        // this fragment has no view of its own.
        Log.e(dTAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.e(dTAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(dTAG, "onResume");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(dTAG, "onActivityCreated");

        // Applies each queued setter to the new activity and removes those setters afterwards. The
        // loop walks a snapshot of the list, so setters added during it are neither applied nor
        // removed and wait for the next call.
        List<ImageSetter> isList = new ArrayList<>();

        for (ImageSetter is : imageSetters) {
            is.setBitmap(getActivity());
            isList.add(is);
        }

        for (ImageSetter is : isList) {
            imageSetters.remove(is);
        }
    }
}
