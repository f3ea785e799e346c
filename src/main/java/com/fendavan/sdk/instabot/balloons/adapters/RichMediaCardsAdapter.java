/*
 * Shows a rich media balloon's actions as cards in a RecyclerView, each with an image, a
 * description and a button. Card images load asynchronously through a LoadTask kept as the image
 * view's tag, so a rebound view can stop a stale load. Cards that lie fully inside the recycler's
 * width are undimmed, clickable and have their GIF playing; partly visible cards are dimmed to a
 * resource alpha and paused. updateBalloon swaps the data and schedules the dimming pass and a
 * scroll to the balloon's stored position, and one tap disables the whole balloon.
 */
package com.fendavan.sdk.instabot.balloons.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.http.imageloader.DiskCache;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotResponse;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.LoadTask;
import com.fendavan.sdk.instabot.balloons.RichMediaBalloon;
import com.fendavan.sdk.instabot.gif.GifView;

import java.lang.ref.WeakReference;

/**
 * Adapter that shows rich media cards in a RecyclerView. Card clicks
 * are proxied to {@link InstabotConversationAdapter.OnActionListener}
 */
public class RichMediaCardsAdapter extends RecyclerView.Adapter<RichMediaCardsAdapter.RichMediaCardHolder> {
    /**
     * Animation length in milliseconds for the dimming fade.
     */
    private static final int DARKENING_DURATION = 150;
    private InstabotConversationAdapter.OnActionListener onActionListener;
    private InstabotStylesRepository stylesRepo;
    /**
     * Alpha for the dark overlay on cards that are not fully visible, read once from a dimen
     * resource.
     */
    private float transparency;
    private RichMediaBalloon balloon;
    /**
     * The constructor dereferences recycler immediately, so the RecyclerView must still be alive
     * when the adapter is created.
     */
    private final WeakReference<RecyclerView> recycler;
    private final WeakReference<Activity> activity;

    public RichMediaCardsAdapter(InstabotStylesRepository stylesRepo,
                                 WeakReference<Activity> activity,
                                 WeakReference<RecyclerView> recycler,
                                 InstabotConversationAdapter.OnActionListener onActionListener) {
        this.stylesRepo = stylesRepo;
        this.activity = activity;
        this.recycler = recycler;
        this.onActionListener = onActionListener;

        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, resource references are followed, so getFloat reads the
        // final value.
        recycler.get().getContext().getResources().getValue(R.dimen.instabot_rich_media_card_transparency, outValue, true);
        transparency = outValue.getFloat();
    }

    @Override
    public RichMediaCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemRoot = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rich_media_card, parent, false);
        final RichMediaCardHolder holder = new RichMediaCardHolder(itemRoot);
        // All sizes are set once per holder from the styles repository; the image is square, with
        // balloon width on both sides.
        holder.itemView.getLayoutParams().width = stylesRepo.getBalloonWidth();
        holder.border.getLayoutParams().width = stylesRepo.getBalloonWidth();
        holder.border.getLayoutParams().height = stylesRepo.getRichMediaCardHeight();
        holder.darkBackground.getLayoutParams().width = stylesRepo.getBalloonWidth();
        holder.darkBackground.getLayoutParams().height = stylesRepo.getRichMediaCardHeight();
        holder.image.getLayoutParams().width = stylesRepo.getBalloonWidth();
        holder.image.getLayoutParams().height = stylesRepo.getBalloonWidth();

        return holder;
    }

    @Override
    public void onBindViewHolder(RichMediaCardHolder holder, final int position) {
        final InstabotResponse.Data.ConversationTree.Action data = balloon.actions.get(position);
        stylesRepo.getStyle("rich_media_card").applyTo(holder);
        holder.button.setText(data.buttonText);
        holder.description.setText(data.cardDescription);

        // The gradient sits behind the description only when there is text to show over it.
        if (TextUtils.isEmpty(data.cardDescription)) {
            holder.description.setBackground(null);
        } else {
            holder.description.setBackgroundResource(R.drawable.gradient_d);
        }

        final LoadTask tag = (LoadTask) holder.image.getTag();
        // A reload is skipped when the view already holds a task for the same key, so rebinding
        // the same card keeps its loaded image. Otherwise, e.g. when a recycled view moves from
        // card A to card B, A's task is stopped and the view cleared before B loads.
        if (holder.image.getTag() == null || !tag.getKey().equals(itemKey(data.cardImage.url))) {
            if (tag != null) {
                tag.stop();
            }
            holder.image.clear();
            LoadTask loadTask = new LoadTask(data.cardImage.url,
                                             holder.image,
                                             stylesRepo.getBalloonWidth(),
                                             stylesRepo.getBalloonWidth(),
                                             DiskCache.getInstance()) {
                @Override
                protected String buildKey() {
                    return itemKey(data.cardImage.url);
                }

                @Override
                protected boolean check() {
                    // True only while this task is still the view's tag; a later bind replaces the
                    // tag with a newer task.
                    return equals(image.getTag());
                }
            };
            holder.image.setTag(loadTask);
            loadTask.load();
        }

        if (balloon.isClickable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is shared by all cards of the balloon, so a single tap grays out
                    // every button after the rebind.
                    balloon.isClickable = false;
                    notifyDataSetChanged();
                    onActionListener.doActionForPosition(position);
                }
            });
        } else {
            holder.button.setTextColor(Color.GRAY);
            holder.itemView.setOnClickListener(null);
        }
    }

    private String itemKey(String url) {
        // The key combines the url with the balloon width twice, e.g. url "u" with width 300 gives
        // "u300300", so a width change forces a reload.
        return url + stylesRepo.getBalloonWidth() + stylesRepo.getBalloonWidth();
    }

    @Override
    public int getItemCount() {
        return balloon.actions.size();
    }

    public void updateBalloon(final RichMediaBalloon balloon) {
        if (this.balloon == null || !this.balloon.equals(balloon)) {
            // A scroll is needed only when an earlier balloon existed and the stored position
            // differs; the first balloon set never scrolls.
            final boolean needToScroll = balloon != null && this.balloon != null && balloon.position != this.balloon.position;

            this.balloon = balloon;
            notifyDataSetChanged();


            // Posting defers the work until after the layout triggered by notifyDataSetChanged.
            // The extra 100 ms delay lets the children reach their positions before visibility is
            // measured, and the dimming is applied without animation.
            recycler.get().post(new Runnable() {
                @Override
                public void run() {
                    recycler.get().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setItemsDarkness(recycler.get(), false);
                        }
                    }, 100);
                    if (needToScroll) {
                        recycler.get().scrollToPosition(balloon.position);
                    }
                }
            });
        }
    }

    public RichMediaBalloon getBalloon() {
        return balloon;
    }

    /**
     * Treats the laid-out child views as cards and compares their edges with the recycler bounds 0
     * to width. For example, with a width of 1080, a child spanning -200 to 600 is partly off
     * screen and gets dimmed and paused, while one spanning 100 to 700 is undimmed.
     */
    public void setItemsDarkness(RecyclerView recyclerView, boolean animated) {
        if (recyclerView == null) return;
        int parentLeft = 0;
        int parentRight = recyclerView.getWidth();
        for (int i = 0; i != getItemCount(); i++) {
            View viewChild = recyclerView.getChildAt(i);
            if (viewChild == null) continue;
            int left = viewChild.getLeft();
            int right = viewChild.getRight();
            View dark = viewChild.findViewById(R.id.dark_background);
            GifView gifView = (GifView) viewChild.findViewById(R.id.image);
            if (left >= parentLeft && right <= parentRight) {
                viewChild.setClickable(true);
                // Skipping an alpha that is already correct avoids restarting a fade on every
                // call.
                if (dark.getAlpha() != 0) {
                    if (animated) {
                        ObjectAnimator.ofFloat(dark, View.ALPHA, dark.getAlpha(), 0)
                                .setDuration(DARKENING_DURATION).start();
                    } else {
                        dark.setAlpha(0);
                    }
                }
                if (gifView != null && !gifView.isPlaying()) {
                    gifView.play();
                }
            } else {
                viewChild.setClickable(false);
                if (gifView != null && gifView.isPlaying()) {
                    gifView.pause();
                }

                // Exact float comparison against the alpha that this same method sets.
                if (dark.getAlpha() != transparency) {
                    if (animated) {
                        ObjectAnimator.ofFloat(dark, View.ALPHA, dark.getAlpha(), transparency)
                                .setDuration(DARKENING_DURATION).start();
                    } else {
                        dark.setAlpha(transparency);
                    }
                }
            }
        }
    }

    /**
     * Class that holds all necessary holder data
     */
    public class RichMediaCardHolder extends RecyclerView.ViewHolder {
        /**
         * Views cached once per holder; button is public, the others are package-visible.
         */
        public TextView button;
        GifView image;
        TextView description;
        View border;
        View darkBackground;

        RichMediaCardHolder(View itemView) {
            super(itemView);
            this.button = (TextView) itemView.findViewById(R.id.button);
            this.image = (GifView) itemView.findViewById(R.id.image);
            this.description = (TextView) itemView.findViewById(R.id.description);
            this.border = itemView.findViewById(R.id.border);
            this.darkBackground = itemView.findViewById(R.id.dark_background);
        }
    }
}
