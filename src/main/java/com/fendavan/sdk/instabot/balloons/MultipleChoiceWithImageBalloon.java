package com.fendavan.sdk.instabot.balloons;

import com.fendavan.sdk.instabot.InstabotResponse;

import java.util.ArrayList;

/**
 * Balloon that shows multiple choice buttons parallel to image. Represents
 * {@link InstabotResponse.Data.ConversationTree#promptType} == multipleChoice and
 * {@link InstabotResponse.Data.ConversationTree#image} != null.
 */
public class MultipleChoiceWithImageBalloon extends MultipleChoiceBalloon {
    /**
     * Image url from the conversation tree. BalloonFactory creates this only when that url is
     * non-empty.
     */
    public String url;

    public MultipleChoiceWithImageBalloon(ArrayList<InstabotResponse.Data.ConversationTree.Action> actions, String url) {
        super(actions);
        this.url = url;
    }
}
