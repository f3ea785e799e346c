/*
 * Shows a rich media balloon as a horizontal carousel of cards in a nested RecyclerView that snaps
 * each card to its start. The holder is the snap listener: on each snap it stores the new card
 * position in the balloon held by the cards adapter and asks that adapter to reapply item
 * darkness. The cards adapter is created once and attached on the first bind.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.StartSnapHelper;
import com.fendavan.sdk.instabot.balloons.RichMediaBalloon;
import com.fendavan.sdk.instabot.balloons.adapters.RichMediaCardsAdapter;

import java.lang.ref.WeakReference;

public class RichMediaBalloonHolder extends BalloonHolder<RichMediaBalloon> implements StartSnapHelper.OnSnapListener {
    private RecyclerView recyclerView;
    private RichMediaCardsAdapter richMediaCardsAdapter;

    public RichMediaBalloonHolder(View itemView,
                                  InstabotStylesRepository stylesRepository,
                                  WeakReference<Activity> activity,
                                  InstabotConversationAdapter.OnActionListener onActionListener) {
        super(itemView);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.rich_media_recycler);
        // The side margin is used as horizontal padding, so the cards line up with the side margin
        // used by the other balloons.
        recyclerView.setPadding(stylesRepository.getSideMargin(), 0, stylesRepository.getSideMargin(), 0);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);

        final int margin = recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.instabot_rich_media_card_margin);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildLayoutPosition(view);

                // Gap between cards: each side gets the margin except at the outer edges, e.g.
                // with three cards, card 0 gets 0 and margin, card 1 gets margin on both sides,
                // and card 2 gets margin and 0. A single card only loses its left margin.
                outRect.left = margin;
                outRect.right = margin;

                if (itemPosition == 0) {
                    outRect.left = 0;
                } else if (itemPosition == richMediaCardsAdapter.getItemCount() - 1) {
                    outRect.right = 0;
                }
            }
        });

        StartSnapHelper startSnapHelper = new StartSnapHelper(this);
        startSnapHelper.attachToRecyclerView(recyclerView);

        richMediaCardsAdapter = new RichMediaCardsAdapter(stylesRepository, activity, new WeakReference<>(recyclerView), onActionListener);
    }

    @Override
    public void bind(RichMediaBalloon richMediaBalloon, int position) {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(richMediaCardsAdapter);
        }
        richMediaCardsAdapter.updateBalloon(richMediaBalloon);
    }

    @Override
    public void onSnap(int oldPosition, int newPosition) {
        // The snapped index is written into the balloon held by the adapter, then darkness is
        // reapplied through the adapter.
        richMediaCardsAdapter.getBalloon().position = newPosition;
        ((RichMediaCardsAdapter) recyclerView.getAdapter()).setItemsDarkness(recyclerView, true);
    }
}
