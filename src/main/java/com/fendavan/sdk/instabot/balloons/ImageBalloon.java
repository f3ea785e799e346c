package com.fendavan.sdk.instabot.balloons;

/**
 * Simple balloon that show image
 */
public class ImageBalloon extends Balloon  {
    /**
     * Non-empty whenever BalloonFactory builds it; the factory checks the url first.
     */
    public String imageUrl;

    public ImageBalloon(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
