/*
 * Holds one chip's views: the root view, which must be a FrameLayout for the cast to work, and the
 * chip_text label inside it.
 */
package com.fendavan.sdk.instabot.multiselect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendavan.sdk.R;

class ViewHolder extends RecyclerView.ViewHolder {
    public TextView text;
    public FrameLayout container;

    public ViewHolder(View itemView) {
        super(itemView);
        container = (FrameLayout) itemView;
        text = (TextView) itemView.findViewById(R.id.chip_text);
    }
}
