/*
 * Loads one image URL into an ImageView on a background thread, scaling it down by powers of two
 * so that its width roughly fits the screen. doInBackground first checks the shared in-memory
 * cache when Settings enables caching. Otherwise it opens the URL twice: once to read the
 * dimensions and once to decode the sampled bitmap, which is then cached. onPostExecute runs on
 * the UI thread and sets the bitmap only when one was produced, so a failure leaves the view
 * unchanged.
 */
package com.fendavan.sdk.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fendavan.sdk.rokomobi.Settings;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends
		AsyncTask<String, String, Bitmap> {
	
	private InMemoryImageCache imageCache;
    private ImageView imageView;
    private String TAG = DownloadImageTask.class.getSimpleName();
    private int width = 160;
    private int height = 160;
    
    /**
     * Width defaults to 160 pixels and becomes the display width when the view has a context; it
     * is the target used by calculateInSampleSize.
     */
    public DownloadImageTask(ImageView imageView, InMemoryImageCache imageCache) {
        this.imageView = imageView;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (imageView.getContext() != null) {
        	((WindowManager)(imageView.getContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(displayMetrics);
        	width = displayMetrics.widthPixels;
        }
        this.imageCache = imageCache;
    }
    
    /**
     * Doubles the sample size until the scaled width fits within width. For example, outWidth 2000
     * and width 720 go 2000, 1000, 500 and return 4. A non-positive outWidth returns 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options) {
    	int inSampleSize = 1;
    	int imageWidth = options.outWidth;
    	
        while ((imageWidth / inSampleSize) > width) {
            inSampleSize *= 2;
        }

    	return inSampleSize;
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageView != null && bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
        }
    }

    @Override
	protected Bitmap doInBackground(String... urls) {
    	boolean inCache = false;
    	Bitmap bmp = null;
    	// A cache hit skips the network entirely; the cache is read only while the global setting
    	// is on.
    	if (imageCache != null && Settings.cacheImageInMemory) {
    		if (imageCache.getFromCache(urls[0]) != null) {
    			bmp = imageCache.getFromCache(urls[0]);
    			inCache = true;
    		}
    	}
    	if (!inCache) {
	    	InputStream inputStream = null;
	    	try {
	    		inputStream = new URL(urls[0]).openStream();
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		// A bounds-only decode fills outWidth without allocating pixels, but it consumes
	    		// the stream, so the URL is reopened for the real decode.
	    		options.inJustDecodeBounds = true;
	    		BitmapFactory.decodeStream(inputStream, null, options);
	    		inputStream.close();
	    		inputStream =  new URL(urls[0]).openStream();
	    		options.inJustDecodeBounds = false;
	    		// Must come after the bounds pass, because it reads options.outWidth.
	    		options.inSampleSize = calculateInSampleSize(options);
	    		bmp = BitmapFactory.decodeStream(inputStream, null, options);
	    		if (Settings.cacheImageInMemory && imageCache != null)
	    			imageCache.addInCache(urls[0], bmp);
	        } catch (Exception e) {
	            // Any failure, such as a bad URL or an I/O error, is logged, and the task returns
	            // bmp as it stands, null if decoding did not finish.
	            Log.e(TAG, "Error " + e.getMessage());
	        } finally {
	            if (inputStream != null) {
	                try {
	                    inputStream.close();
	                } catch (Exception ignored) {
	                }
	            }
	        }
    	}
        return bmp;
    }
}
