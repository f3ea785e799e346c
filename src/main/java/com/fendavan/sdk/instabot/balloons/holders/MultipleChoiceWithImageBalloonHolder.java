/*
 * Shows a multiple choice balloon topped by a square image, with the options in a nested
 * RecyclerView separated by drawn dividers. The image is fetched through RokoImageLoader with a
 * disk cache, the outer RecyclerView and the adapter position; the activity and the list come from
 * weak references held by the holder. The option adapter is created once in the constructor,
 * attached on the first bind and given each new balloon afterwards.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendavan.sdk.R;
import com.fendavan.sdk.http.imageloader.DiskCache;
import com.fendavan.sdk.http.imageloader.RokoImageLoader;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceWithImageBalloon;
import com.fendavan.sdk.instabot.balloons.adapters.MultipleChoiceOptionAdapter;

import java.lang.ref.WeakReference;

public class MultipleChoiceWithImageBalloonHolder extends BalloonHolder<MultipleChoiceWithImageBalloon> {
    /**
     * Weak references keep the holder from holding the activity or the outer list alive; get()
     * returns null once they are collected.
     */
    private final WeakReference<Activity> activity;
    private final WeakReference<RecyclerView> recycler;
    private ImageView image;
    private RecyclerView recyclerView;
    private MultipleChoiceOptionAdapter adapter;

    public MultipleChoiceWithImageBalloonHolder(View itemView,
                                                InstabotStylesRepository stylesRepository,
                                                WeakReference<Activity> activity,
                                                WeakReference<RecyclerView> recycler,
                                                InstabotConversationAdapter.OnActionListener onActionListener) {
        super(itemView);

        this.activity = activity;
        this.recycler = recycler;

        this.image = (ImageView) itemView.findViewById(R.id.image);
        this.recyclerView = (RecyclerView) itemView.findViewById(R.id.multiple_choice_recycler);
        recyclerView.setHasFixedSize(true);

        itemView.getLayoutParams().width = stylesRepository.getBalloonWidth();
        ((RecyclerView.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = stylesRepository.getSideMargin();
        // The image gets new LinearLayout params with the balloon width for both sides, giving a
        // square image as wide as the balloon.
        image.setLayoutParams(new LinearLayout.LayoutParams(stylesRepository.getBalloonWidth(), stylesRepository.getBalloonWidth()));

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Each option gets a divider from its bottom edge plus its bottom margin, as
                    // tall as the drawable's intrinsic height and as wide as the list minus its
                    // padding.
                    int top = child.getBottom() + params.bottomMargin;
                    Drawable dividerDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.divider);
                    int bottom = top + dividerDrawable.getIntrinsicHeight();

                    dividerDrawable.setBounds(left, top, right, bottom);
                    dividerDrawable.draw(c);
                }
            }
        });

        adapter = new MultipleChoiceOptionAdapter(stylesRepository, onActionListener);
    }

    @Override
    public void bind(MultipleChoiceWithImageBalloon balloon, int position) {
        // The loader is given the outer list and this position along with the target view; this
        // chain runs on every bind, including rebinds of the same balloon.
        RokoImageLoader.with(activity.get())
            .cache(DiskCache.getInstance())
            .withRecyclerView(recycler.get())
            .withPosition(position)
            .load(balloon.url)
            .into(image);

        // The adapter is attached on the first bind only; setBalloon refreshes it for the current
        // balloon.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(adapter);
        }
        adapter.setBalloon(balloon);
    }
}
