/*
 * Shows a multiple choice balloon as a nested RecyclerView of options, with a divider drawn under
 * each option row. The option adapter is built once per holder with the action listener and
 * attached on the first bind. Later binds only hand it the new balloon, so a recycled holder
 * reuses the same adapter.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceBalloon;
import com.fendavan.sdk.instabot.balloons.adapters.MultipleChoiceOptionAdapter;

public class MultipleChoiceBalloonHolder extends BalloonHolder<MultipleChoiceBalloon> {
    private RecyclerView recyclerView;
    private MultipleChoiceOptionAdapter adapter;

    public MultipleChoiceBalloonHolder(View itemView, InstabotStylesRepository stylesRepository, InstabotConversationAdapter.OnActionListener onActionListener) {
        super(itemView);
        this.recyclerView = (RecyclerView) itemView.findViewById(R.id.multiple_choice_recycler);
        // Tells the RecyclerView that its size doesn't follow adapter changes, so option updates
        // skip a full relayout of this list.
        recyclerView.setHasFixedSize(true);

        itemView.getLayoutParams().width = stylesRepository.getBalloonWidth();
        ((RecyclerView.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = stylesRepository.getSideMargin();

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The divider spans the list width inside its padding and starts at the
                    // child's bottom plus its bottom margin, e.g. bottom 120, margin 0 and a 1 px
                    // drawable give bounds 120 to 121.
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
    public void bind(MultipleChoiceBalloon balloon, int position) {
        // The adapter is attached only once; setBalloon then swaps in the data on each rebind.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(adapter);
        }
        adapter.setBalloon(balloon);
    }
}
