/*
 * Shows an image balloon in a square view sized from the style repository and loads the picture
 * asynchronously through a LoadTask stored as the view's tag. Recycled holders get rebound, so
 * bind compares the tagged task's key with the new balloon's key. It only restarts loading when
 * the image or the size differs.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fendavan.sdk.R;
import com.fendavan.sdk.http.imageloader.DiskCache;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.LoadTask;
import com.fendavan.sdk.instabot.balloons.ImageBalloon;
import com.fendavan.sdk.instabot.gif.GifView;

import java.lang.ref.WeakReference;

public class ImageBalloonHolder extends BalloonHolder<ImageBalloon> {
    private int width;
    private int height;
    private WeakReference<Activity> activity;
    private WeakReference<RecyclerView> recycler;

    private GifView imageView;

    public ImageBalloonHolder(View itemView, InstabotStylesRepository stylesRepository, WeakReference<Activity> activity, WeakReference<RecyclerView> recycler) {
        super(itemView);

        imageView = (GifView) itemView.findViewById(R.id.image);
        width = stylesRepository.getBalloonWidth();
        height = stylesRepository.getBalloonWidth();
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;
        imageView.requestLayout();
        ((RecyclerView.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = stylesRepository.getSideMargin();

        this.activity = activity;
        this.recycler = recycler;
    }

    /**
     * Cache and comparison key made of the url followed by width and height, e.g. "a.gif" at 300
     * by 300 gives "a.gif300300".
     */
    private String itemKey(String url) {
        return url + width + height;
    }

    @Override
    public void bind(final ImageBalloon balloon, int position) {
        LoadTask lastTask = (LoadTask) imageView.getTag();

        // A matching key means this view already shows or is loading the same image, so nothing is
        // restarted.
        if (lastTask == null || !lastTask.getKey().equals(itemKey(balloon.imageUrl))) {
            if (lastTask != null)
                lastTask.stop();
            imageView.clear();
            LoadTask task = new LoadTask(balloon.imageUrl, imageView, width, height, DiskCache.getInstance()) {
                @Override
                protected boolean check()
                {
                    // This task counts as current only while it is the view's tag; a later bind
                    // replaces the tag, so an older task then reports false.
                    return this.equals(image.getTag());
                }

                @Override
                protected String buildKey() {
                    return itemKey(balloon.imageUrl);
                }
            };
            // The tag is set before load so that check already sees this task as current.
            imageView.setTag(task);
            task.load();
        }
    }
}
