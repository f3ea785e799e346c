/*
 * Feeds a RecyclerView with an append-only list of chat balloons. getItemViewType maps each
 * balloon's runtime class to an integer type, and onCreateViewHolder inflates the matching layout
 * and builds a holder with the dependencies that type needs. Binding is delegated to the holder.
 * New balloons enter only through addItems, which stamps text balloons with their arrival time and
 * notifies the inserted range. The Activity and RecyclerView are kept in weak references that are
 * handed on to the holders.
 */
package com.fendavan.sdk.instabot;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.balloons.Balloon;
import com.fendavan.sdk.instabot.balloons.ImageBalloon;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceBalloon;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceWithImageBalloon;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceWithVideoBalloon;
import com.fendavan.sdk.instabot.balloons.RichMediaBalloon;
import com.fendavan.sdk.instabot.balloons.TextBalloon;
import com.fendavan.sdk.instabot.balloons.UserTextBalloon;
import com.fendavan.sdk.instabot.balloons.VideoBalloon;
import com.fendavan.sdk.instabot.balloons.holders.BalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.ImageBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.MultipleChoiceBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.MultipleChoiceWithImageBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.MultipleChoiceWithVideoBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.RichMediaBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.TextBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.UserTextBalloonHolder;
import com.fendavan.sdk.instabot.balloons.holders.VideoBalloonHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstabotConversationAdapter extends RecyclerView.Adapter<BalloonHolder> {
    /**
     * Values 1 to 8 are the cases onCreateViewHolder handles; getItemViewType returns 0 for any
     * other balloon class, which matches none of them.
     */
    static final int TEXT_BALLOON = 1;
    static final int IMAGE_BALLOON = 2;
    static final int MULTIPLE_CHOICE_BALLOON = 3;
    static final int RICH_MEDIA_BALLOON = 4;
    static final int VIDEO_BALLOON = 5;
    static final int MULTIPLE_CHOICE_WITH_IMAGE_BALLOON = 6;
    static final int MULTIPLE_CHOICE_WITH_VIDEO_BALLOON = 7;
    static final int USER_TEXT_BALLOON = 8;

    /**
     * Adapter positions are indices into this list; the only code shown that changes it is
     * addItems, which appends.
     */
    private List<Balloon> balloons = new ArrayList<>();
    private InstabotStylesRepository stylesRepo;
    /**
     * Held weakly, so the adapter does not keep the Activity reachable; get() returns null once it
     * has been collected.
     */
    private WeakReference<Activity> activity;
    /**
     * This field starts null, so setRecycler must run before getRecycler is called. Holders
     * receive the reference object current when they are created, so a later setRecycler call does
     * not reach holders built earlier.
     */
    private WeakReference<RecyclerView> recycler;
    private OnActionListener onActionListener;
    /**
     * Handed only to text balloon holders.
     */
    private final InstabotActivity.OnScrollRequestListener onScrollRequestListener;

    public RecyclerView getRecycler() {
        return recycler.get();
    }

    public void setRecycler(RecyclerView recycler) {
        this.recycler = new WeakReference<>(recycler);
    }

    public InstabotConversationAdapter(
            InstabotStylesRepository stylesRepo, Activity activity, OnActionListener onActionListener,
            InstabotActivity.OnScrollRequestListener onScrollRequestListener) {

        this.stylesRepo = stylesRepo;
        this.activity = new WeakReference<>(activity);
        this.onActionListener = onActionListener;
        this.onScrollRequestListener = onScrollRequestListener;
    }

    @Override
    public BalloonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates with attachToRoot false, because RecyclerView attaches item views
        // itself. The text holder also receives this adapter and the scroll listener. The
        // multiple-choice variants and rich media holders receive the action listener.
        switch (viewType) {
            case TEXT_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_text_balloon_layout,
                        parent, false);
                return new TextBalloonHolder(view, stylesRepo, activity, recycler, this, onScrollRequestListener);
            }
            case IMAGE_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_image_balloon_layout,
                        parent, false);
                return new ImageBalloonHolder(view, stylesRepo, activity, recycler);
            }
            case MULTIPLE_CHOICE_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_multiple_choice_balloon_layout,
                        parent, false);
                return new MultipleChoiceBalloonHolder(view, stylesRepo, onActionListener);
            }
            case RICH_MEDIA_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_rich_media_balloon_layout,
                        parent, false);
                return new RichMediaBalloonHolder(view, stylesRepo, activity, onActionListener);
            }
            case VIDEO_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_video_balloon_layout,
                        parent, false);
                return new VideoBalloonHolder(view, stylesRepo);
            }
            case MULTIPLE_CHOICE_WITH_IMAGE_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_multiple_choice_with_image_balloon_layout,
                        parent, false);
                return new MultipleChoiceWithImageBalloonHolder(view, stylesRepo, activity, recycler, onActionListener);
            }
            case MULTIPLE_CHOICE_WITH_VIDEO_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_multiple_choice_with_video_balloon_layout,
                        parent, false);
                return new MultipleChoiceWithVideoBalloonHolder(view, stylesRepo, onActionListener);
            }
            case USER_TEXT_BALLOON: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instabot_user_balloon_layout,
                        parent, false);
                return new UserTextBalloonHolder(view, stylesRepo);
            }
        }
        // An unmatched viewType, including the 0 from getItemViewType, falls through to here.
        return null;
    }

    @Override
    public void onBindViewHolder(BalloonHolder holder, int position) {
        // The holder receives the position as well as the balloon.
        holder.bind(balloons.get(position), position);
    }

    @Override
    public int getItemCount() {
        return balloons.size();
    }

    @Override
    public int getItemViewType(int position) {
        Balloon b = balloons.get(position);

        // Checks run in order and the first match wins, so a balloon that is an instance of
        // several listed classes gets the earliest type. UserTextBalloon is tested before
        // TextBalloon, and both multiple-choice variants are tested before MultipleChoiceBalloon.
        if (b instanceof UserTextBalloon) {
            return USER_TEXT_BALLOON;
        } else if (b instanceof TextBalloon) {
            return TEXT_BALLOON;
        } else if (b instanceof ImageBalloon) {
            return IMAGE_BALLOON;
        } else if (b instanceof MultipleChoiceWithImageBalloon) {
            return MULTIPLE_CHOICE_WITH_IMAGE_BALLOON;
        } else if (b instanceof MultipleChoiceWithVideoBalloon) {
            return MULTIPLE_CHOICE_WITH_VIDEO_BALLOON;
        } else if (b instanceof MultipleChoiceBalloon) {
            return MULTIPLE_CHOICE_BALLOON;
        } else if (b instanceof RichMediaBalloon) {
            return RICH_MEDIA_BALLOON;
        } else if (b instanceof VideoBalloon) {
            return VIDEO_BALLOON;
        }

        return 0;
    }

    /**
     * The parameter shadows the field, so this.balloons is the stored list. start is the size
     * before appending: with 3 existing balloons and 2 added, the call is
     * notifyItemRangeInserted(3, 2).
     */
    public void addItems(Balloon... balloons) {
        int start = getItemCount();
        for (Balloon balloon : balloons) {
            // The wall-clock time is stamped before the balloon becomes visible to the adapter, so
            // a holder binding it already sees addingTime.
            if (balloon instanceof TextBalloon)
                ((TextBalloon) balloon).addingTime = System.currentTimeMillis();
        }
        this.balloons.addAll(Arrays.asList(balloons));
        notifyItemRangeInserted(start, balloons.length);
    }

    /**
     * Given to the choice and rich media holders, which report the position of the action the user
     * picked.
     */
    public interface OnActionListener {
        void doActionForPosition(int position);
    }
}
