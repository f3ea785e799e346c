/*
 * Lists the choice buttons of one MultipleChoiceBalloon in a RecyclerView, with one row per
 * action. setBalloon must be called before layout, since getItemCount and binding read
 * balloon.actions. A tap disables the whole balloon through its shared isClickable flag, rebinds
 * every row so it turns gray and unclickable, and reports the tapped index to the listener.
 */
package com.fendavan.sdk.instabot.balloons.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotConversationAdapter;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.balloons.MultipleChoiceBalloon;

public class MultipleChoiceOptionAdapter extends RecyclerView.Adapter<MultipleChoiceOptionAdapter.MultipleChoiceOptionHolder> {
    private MultipleChoiceBalloon balloon;
    private InstabotStylesRepository stylesRepo;
    private InstabotConversationAdapter.OnActionListener onActionListener;

    public MultipleChoiceOptionAdapter(InstabotStylesRepository stylesRepo, InstabotConversationAdapter.OnActionListener onActionListener) {
        this.stylesRepo = stylesRepo;
        this.onActionListener = onActionListener;
    }

    @Override
    public MultipleChoiceOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemRoot = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.instabot_multiple_choice_option_layout, parent, false);
        return new MultipleChoiceOptionHolder(itemRoot);
    }

    @Override
    public void onBindViewHolder(MultipleChoiceOptionHolder holder, final int position) {
        // Style is reapplied on every bind because holders are recycled and may carry another
        // row's state.
        stylesRepo.getStyle("multiple_choice").applyTo(holder);
        holder.textView.setText(balloon.actions.get(position).buttonText);
        if (balloon.isClickable) {
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lives on the balloon object, so the disabled state persists if this
                    // balloon is bound again later.
                    balloon.isClickable = false;
                    notifyDataSetChanged();
                    // Reports the position captured when the row was bound, which is the index
                    // into balloon.actions.
                    onActionListener.doActionForPosition(position);
                }
            });
        } else {
            // The listener is cleared explicitly, because a recycled holder may still carry a
            // click listener from a clickable bind.
            holder.textView.setTextColor(Color.GRAY);
            holder.textView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return balloon.actions.size();
    }

    public void setBalloon(MultipleChoiceBalloon balloon) {
        // A refresh happens only when the balloon changes by equals; passing the same instance
        // again does not redraw.
        if (this.balloon == null || !this.balloon.equals(balloon)) {
            this.balloon = balloon;
            notifyDataSetChanged();
        }
    }

    public class MultipleChoiceOptionHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        MultipleChoiceOptionHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.option_text);
        }
    }
}
