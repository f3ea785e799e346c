/*
 * Base view holder tied to one balloon type; subclasses set up their views once, then fill them
 * for each balloon in bind.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fendavan.sdk.instabot.balloons.Balloon;

public abstract class BalloonHolder<T extends Balloon> extends RecyclerView.ViewHolder {
    public BalloonHolder(View itemView) {
        super(itemView);
    }

    abstract public void bind(T balloon, int position);
}
