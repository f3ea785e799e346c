/*
 * Text balloon data; the message comes from the constructor, and the other fields are public and
 * mutable.
 */
package com.fendavan.sdk.instabot.balloons;

/**
 * Simple balloon that show text
 */
public class TextBalloon extends Balloon {
    public boolean isAnimated = false;
    public long addingTime;
    public String message;

    public TextBalloon(String message) {
        this.message = message;
    }
}
