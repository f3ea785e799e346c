/*
 * Shows either an animated Movie or an ordinary bitmap drawable, and the movie field decides
 * which: onDraw draws a movie frame when it is set and otherwise falls back to the image view's
 * own drawing. A movie can come from a styled attribute, a raw resource, setMovie or a file.
 * setImageFile decodes on a background thread, and for non-movie files writes a downsampled copy
 * beside the original and loads that, then posts the result to the UI thread. onMeasure computes a
 * scale, onLayout centres the movie, and while playing each draw advances the clock and requests
 * the next frame only when the view is visible.
 */
package com.fendavan.sdk.instabot.gif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.fendavan.sdk.R;
import com.fendavan.sdk.tools.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image view that plays GIF movies and shows other images as scaled bitmaps.
 *
 * Java Code:
 *
 * <code>
 * GifView gifView = view.findViewById(R.id.gif_view);
 * gifView.setImageFile(file);
 * </code>
 */
public class GifView extends AppCompatImageView {

    /**
     * Cycle length in milliseconds used when the movie reports a duration of zero, which keeps the
     * modulo in updateAnimationTime from dividing by zero.
     */
    private static final int DEFAULT_MOVIE_VIEW_DURATION = 1000;

    /**
     * Last sizes taken from measure specs that were not UNSPECIFIED; they only feed the scale
     * calculation.
     */
    private int mMaximumWidth = 0;
    private int mMaximumHeight = 0;

    private Movie movie;

    private int movieResourceId;
    /**
     * Uptime that maps to frame time zero; 0 means the clock has not started yet.
     */
    private long movieStart;
    /**
     * Position within the current cycle in milliseconds, written by updateAnimationTime and read
     * by drawMovieFrame and play.
     */
    private int currentAnimationTime;

    /**
     * Offset in view pixels and the uniform scale factor, set in onLayout and onMeasure and
     * applied in drawMovieFrame.
     */
    private float left;
    private float top;
    private float scale;

    private int measuredMovieWidth;
    private int measuredMovieHeight;

    /**
     * Starts from the styled paused attribute; isPlaying reports its negation even when no movie
     * is loaded.
     */
    private volatile boolean paused;

    /**
     * Gate for invalidateView: while false no further frames are requested, so the animation stops
     * advancing.
     */
    private boolean visible = true;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.gifViewStyle);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setViewAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Movie frames are drawn with software rendering
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Values come from the XML attributes, then the default style attribute, then the
        // Widget_GifView style.
        final TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.GifView,
                defStyle,
                R.style.Widget_GifView
        );

        // -1 marks that no gif attribute was given, in which case no movie is decoded.
        movieResourceId = array.getResourceId(R.styleable.GifView_gif, -1);
        paused = array.getBoolean(R.styleable.GifView_paused, false);

        array.recycle();

        if (movieResourceId != -1) {
            movie = decodeMovieResource(movieResourceId);
        }
    }

    private Movie decodeMovieResource(int resId) {
        // The stream is closed in the finally block whether decoding returns or throws.
        InputStream stream = getResources().openRawResource(resId);
        try {
            return Movie.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing the file paths keeps onAttachedToWindow from reloading a file over this resource;
     * setImageDrawable(null) removes the drawable without touching the new movie.
     */
    public void setGifResource(int resId) {
        movieResourceId = resId;
        movie = decodeMovieResource(movieResourceId);
        file = null;
        scaledFile = null;
        setImageDrawable(null);
        requestLayout();
    }

    public void play() {
        if (movie == null) return ;
        // Only a paused view that has a movie resumes; repeated calls do nothing.
        if (!paused) return;
        paused = false;
        // Resume from the current animation time
        movieStart = SystemClock.uptimeMillis() - currentAnimationTime;
        invalidate();
    }

    public void pause() {
        if (movie == null) return ;
        if (paused) return;
        paused = true;
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return !paused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            final int movieWidth = movie.width();
            final int movieHeight = movie.height();

            float horizontalScale = 1f;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                mMaximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                horizontalScale = movieWidth / (float) mMaximumWidth;
            }

            float verticalScale = 1f;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                mMaximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                verticalScale = movieHeight / (float) mMaximumHeight;
            }

            scale = 1f / Math.min(horizontalScale, verticalScale);
            measuredMovieWidth = (int) (movieWidth * scale);
            measuredMovieHeight = (int) (movieHeight * scale);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Centres the scaled movie; a movie larger than the view gives negative offsets. In the
        // example above, a 400x400 view gives left -200 and top 0.
        this.left = (getWidth() - measuredMovieWidth) / 2f;
        this.top = (getHeight() - measuredMovieHeight) / 2f;

        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only a non-null drawable displaces the movie; null leaves any movie in place, which
        // setGifResource, setMovie and the file loader rely on.
        if (drawable != null) {
            movie = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While playing, each draw advances the clock and schedules the next draw, so the
        // animation keeps itself running; a paused draw repeats the stored frame.
        if (movie != null) {
            if (!paused) {
                updateAnimationTime();
                drawMovieFrame(canvas);
                invalidateView();
            } else {
                drawMovieFrame(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @SuppressLint("NewApi")
    private void invalidateView() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();

        // The first playing draw anchors the clock to the current uptime.
        if (movieStart == 0) {
            movieStart = now;
        }

        int duration = movie.duration();
        if (duration == 0) {
            duration = DEFAULT_MOVIE_VIEW_DURATION;
        }

        // Example: movieStart 1000, now 3500 and duration 1000 give 2500 % 1000 = 500 ms into the
        // cycle.
        currentAnimationTime = (int) ((now - movieStart) % duration);
    }

    private void drawMovieFrame(Canvas canvas) {
        movie.setTime(currentAnimationTime);

        // Saving and restoring keeps the scale from affecting later drawing; the draw coordinates
        // are divided by scale so the frame lands at left and top in view pixels.
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.scale(scale, scale);
        movie.draw(canvas, left / scale, top / scale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen off stops the frame loop; screen on restarts it through invalidateView.
        visible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This callback, the screen and window callbacks and onLayout all overwrite the same gate,
        // so the most recent one wins.
        visible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        invalidateView();
    }


    /**
     * Reads only the size and MIME type into the out fields without allocating pixels, then
     * readies the options for a real decode; the stream is consumed by this call.
     */
    private BitmapFactory.Options getImageInfo(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Picks an integer downsampling factor from the first dimension that exceeds the view, width
     * checked first; a view not yet laid out has size 0, which leaves the factor at 1. Example: a
     * 2000x1000 image in a 500-wide view gives 2000 / 500 = 4.
     */
    private BitmapFactory.Options calculateSize(BitmapFactory.Options options) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (width > getWidth() && getWidth() != 0) {
            inSampleSize = width / getWidth();
        } else if (height > getHeight() && getHeight() != 0) {
            inSampleSize = height / getHeight();
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Kept so onAttachedToWindow can reload the image after a detach.
     */
    private File file;
    private File scaledFile;

    public void setImageFile(final File file) {
        if (file == null || !file.exists()) {
            return;
        }

        this.file = file;
        // Reset so a scaled path from an earlier image is not reused.
        scaledFile = null;

        // Decode off the main thread
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {

                // if GIF, then set GIF bytes and play
                final Movie decodedMovie = Movie.decodeFile(file.getAbsolutePath());
                Bitmap bitmap = null; // only if not gif

                // Movie.decodeFile returned null, so the file is handled as a still image.
                if (decodedMovie == null) {  // not gif

                    try {
                        FileInputStream in = new FileInputStream(file);
                        BitmapFactory.Options options;
                        try {
                            options = calculateSize(getImageInfo(in));
                        } finally {
                            in.close();
                        }

                        // Select new filename, base on image size
                        scaledFile = new File(file.getAbsolutePath() + options.outWidth + options.outHeight + ".bmp");

                        // The cache name appends the width and height digits and .bmp to the
                        // original path, so a 2000x1000 image gets the suffix 20001000.bmp; an
                        // existing copy is reused without decoding the original again.
                        if (!scaledFile.exists()) {
                            options.outHeight = getHeight();
                            options.outWidth = getWidth();

                            // Decodes at 1/inSampleSize of the original dimensions.
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            if (bitmap == null) {
                                // Turning a null decode into an IOException sends it to the catch
                                // below, leaving the bitmap null.
                                throw new IOException("Image could not be decoded");
                            }

                            // write the compressed bitmap at the destination specified by filename.
                            FileOutputStream fos = new FileOutputStream(scaledFile);
                            try {
                                // PNG sources are saved as PNG, where the quality value has no
                                // effect; every other type is saved as JPEG at quality 85.
                                if ("image/png".equals(options.outMimeType)) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 9, fos);
                                } else { // JPEG or other
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                }
                            } finally {
                                fos.close();
                            }
                        }

                        // Both a freshly written copy and a reused one are loaded from the cache
                        // file here.
                        bitmap = BitmapFactory.decodeFile(scaledFile.getAbsolutePath());

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Any failure above leaves this null, and setImageBitmap(null) on the UI thread
                // then clears the drawable.
                final Bitmap finalBitmap = bitmap;

                // View updates run on the UI thread; decodedMovie replaces any current movie, with
                // null for a still image.
                post(new Runnable() {
                    @Override
                    public void run() {
                        movie = decodedMovie;
                        // For a movie the bitmap is null, so the movie just assigned survives;
                        // requestLayout then recomputes its scale and offsets.
                        setImageBitmap(finalBitmap);

                        requestLayout();

                        invalidateView();
                    }
                });

            }
        });

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // Null goes straight to setImageDrawable, which clears the drawable but keeps any
            // movie.
            setImageDrawable(null);
        } else {
            super.setImageBitmap(bitmap);
        }
    }

    /**
     * Drops the movie and the drawable but keeps file and scaledFile, so attaching again reloads
     * the image.
     */
    public void clear() {
        movie = null;
        setImageDrawable(null);
        requestLayout();
        invalidateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release a file-backed image while detached; it is reloaded on attach
        if (file != null) {
            clear();
        }
    }

    public boolean containsImage() {
        return movie != null || getDrawable() != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reload the file-backed image, preferring the scaled copy
        if (scaledFile != null) {
            setImageFile(scaledFile);
        } else if (file != null) {
            setImageFile(file);
        }
    }

    /**
     * Clears the file paths so attaching does not replace this movie, and clears the drawable so
     * onDraw renders it; a null argument leaves the view empty.
     */
    public void setMovie(Movie moov) {
        movie = moov;
        file = null;
        scaledFile = null;
        setImageDrawable(null);
        requestLayout();
        invalidateView();
    }

}
