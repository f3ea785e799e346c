package com.fendavan.sdk.instabot.balloons;

import com.fendavan.sdk.instabot.InstabotResponse;

import java.util.ArrayList;

/**
 * Balloon that shows multiple choice buttons parallel to video. Represents
 * {@link InstabotResponse.Data.ConversationTree#promptType} == multipleChoice and
 * {@link InstabotResponse.Data.ConversationTree#messageText} - target of this field is youtube video
 */
public class MultipleChoiceWithVideoBalloon extends MultipleChoiceBalloon {
    /**
     * First youtube link found in messageText. The factory chooses this type over the image
     * variant when both are present.
     */
    public String youtubeUrl;

    public MultipleChoiceWithVideoBalloon(ArrayList<InstabotResponse.Data.ConversationTree.Action> actions, String youtubeUrl) {
        super(actions);
        this.youtubeUrl = youtubeUrl;
    }
}
