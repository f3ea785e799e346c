/*
 * Shows a bot text balloon, first as a typing indicator and then as the masked message bubble with
 * an icon beside it. bind uses the balloon's adding time and its isAnimated flag to choose which
 * of the two to show. While the indicator is up, it schedules a delayed UI-thread task that marks
 * the balloon animated, rebinds its row through the conversation adapter and requests a scroll.
 * The "dialogue" style is applied on every bind.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.MaskableFrameLayout;
import com.fendavan.sdk.instabot.balloons.TextBalloon;
import com.fendavan.sdk.tools.ThreadUtils;

import java.lang.ref.WeakReference;

public class TextBalloonHolder extends BalloonHolder<TextBalloon> {
    private final InstabotStylesRepository stylesRepo;
    public final WeakReference<Activity> activity;
    public final WeakReference<RecyclerView> recycler;
    private final InstabotConversationAdapter instabotConversationAdapter;
    private final InstabotActivity.OnScrollRequestListener onScrollRequestListener;

    public TextView textView;

    private final MaskableFrameLayout mask;
    public final FrameLayout iconLayout;
    private ImageView typingView;

    public TextBalloonHolder(View itemView, InstabotStylesRepository stylesRepo, WeakReference<Activity> activity, WeakReference<RecyclerView> recycler, InstabotConversationAdapter instabotConversationAdapter, InstabotActivity.OnScrollRequestListener onScrollRequestListener) {
        super(itemView);

        this.stylesRepo = stylesRepo;
        this.activity = activity;
        this.recycler = recycler;
        this.instabotConversationAdapter = instabotConversationAdapter;
        textView = (TextView) itemView.findViewById(R.id.balloonText);
        mask = (MaskableFrameLayout) itemView.findViewById(R.id.mask);
        iconLayout = (FrameLayout) itemView.findViewById(R.id.icon);
        typingView = (ImageView) itemView.findViewById(R.id.typingView);
        this.onScrollRequestListener = onScrollRequestListener;

        textView.getLayoutParams().width = stylesRepo.getBalloonWidth();

        // The left margin is the side margin minus the icon size and the icon's right gap, so the
        // icon and its gap fit before the side margin, e.g. 64, 40 and 8 px give 16.
        int iconWidth = (int) itemView.getContext().getResources().getDimension(R.dimen.instabot_icon_size);
        int marginRight = (int) itemView.getContext().getResources().getDimension(R.dimen.instabot_icon_right_margin);
        ((RecyclerView.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = stylesRepo.getSideMargin() - iconWidth - marginRight;
    }

    @Override
    public void bind(final TextBalloon balloon, final int position) {
        textView.setText(balloon.message);

        // A freshly added balloon shows the typing indicator until the timeout has passed
        long typingTimeout = 1000;
        long elapsedTypingTime = System.currentTimeMillis() - balloon.addingTime;
        // Example: a balloon added 300 ms ago that is not yet animated shows the indicator and
        // schedules the switch for 700 ms later; once 1000 ms have passed or isAnimated is set,
        // the mask with the text shows directly.
        if (!balloon.isAnimated && elapsedTypingTime < typingTimeout) {
            typingView.setVisibility(View.VISIBLE);
            mask.setVisibility(View.GONE);

            ThreadUtils.runOnUiThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before notifying so that the rebind takes the text branch;
                    // the notify uses the position captured at bind time.
                    balloon.isAnimated = true;
                    instabotConversationAdapter.notifyItemChanged(position);
                    onScrollRequestListener.onScrollRequest();
                }
            }, typingTimeout - elapsedTypingTime);
        } else {
            typingView.setVisibility(View.GONE);
            mask.setVisibility(View.VISIBLE);
        }

        // The style is applied after the visibility choice on each bind, since the holder's views
        // are reused across rows.
        stylesRepo.getStyle("dialogue").applyTo(this);
    }

    private TextBalloonHolder getInstance() {
        return this;
    }
}
