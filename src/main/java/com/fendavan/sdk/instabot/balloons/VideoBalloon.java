package com.fendavan.sdk.instabot.balloons;

/**
 * Simple balloon that will hold video.
 */
public class VideoBalloon extends Balloon {
    /**
     * A youtube link that BalloonFactory took from messageText.
     */
    public String youtubeUrl;

    public VideoBalloon(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }
}
