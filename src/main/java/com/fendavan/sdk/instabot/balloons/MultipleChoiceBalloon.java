package com.fendavan.sdk.instabot.balloons;

import com.fendavan.sdk.instabot.InstabotResponse;

import java.util.ArrayList;

/**
 * Balloon that shows multiple choice buttons. Represents
 * {@link InstabotResponse.Data.ConversationTree#promptType} == multipleChoice and
 * {@link InstabotResponse.Data.ConversationTree#image} == null.
 */
public class MultipleChoiceBalloon extends Balloon {
    /**
     * Cleared on the first option tap by MultipleChoiceOptionAdapter. Once false, all options
     * render grey and ignore clicks.
     */
    public boolean isClickable = true;

    public ArrayList<InstabotResponse.Data.ConversationTree.Action> actions;

    public MultipleChoiceBalloon(ArrayList<InstabotResponse.Data.ConversationTree.Action> actions) {
        this.actions = actions;
    }
}
