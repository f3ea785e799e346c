package com.fendavan.sdk.instabot.balloons;

/**
 * Class that will hold text, that was entered by end user.
 */
public class UserTextBalloon extends TextBalloon {
    /**
     * Same fields as TextBalloon; only the type marks user-entered text.
     */
    public UserTextBalloon(String message) {
        super(message);
    }
}
