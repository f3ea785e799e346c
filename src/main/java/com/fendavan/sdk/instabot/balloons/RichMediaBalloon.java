package com.fendavan.sdk.instabot.balloons;

import com.fendavan.sdk.instabot.InstabotResponse;

import java.util.ArrayList;

/**
 * Balloon that shows list of {@link InstabotResponse.Data.ConversationTree.Action} items.
 * This balloon represents
 * {@link InstabotResponse.Data.ConversationTree#promptType} == richMediaCard
 */
public class RichMediaBalloon extends Balloon {
    public boolean isClickable = true;
    public ArrayList<InstabotResponse.Data.ConversationTree.Action> actions;
    /**
     * Card index that RichMediaCardsAdapter scrolls to when a balloon with a different position
     * replaces the current one.
     */
    public int position;

    public RichMediaBalloon(ArrayList<InstabotResponse.Data.ConversationTree.Action> actions) {
        this.actions = actions;
    }
}
