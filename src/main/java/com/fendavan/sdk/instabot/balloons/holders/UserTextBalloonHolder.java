/*
 * Shows a user's text balloon: bind sets the message and then applies the "user_dialogue" style
 * from the repository to this holder, whose text view is public.
 */
package com.fendavan.sdk.instabot.balloons.holders;

import android.view.View;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.instabot.InstabotStylesRepository;
import com.fendavan.sdk.instabot.balloons.UserTextBalloon;

public class UserTextBalloonHolder extends BalloonHolder<UserTextBalloon> {
    public TextView textView;
    private InstabotStylesRepository stylesRepository;

    public UserTextBalloonHolder(View itemView, InstabotStylesRepository stylesRepository) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.balloonText);
        this.stylesRepository = stylesRepository;
    }

    @Override
    public void bind(final UserTextBalloon balloon, final int position) {
        textView.setText(balloon.message);
        // The style is reapplied on each bind, after the text is set.
        stylesRepository.getStyle("user_dialogue").applyTo(this);
    }
}
