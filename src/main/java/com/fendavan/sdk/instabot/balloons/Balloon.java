package com.fendavan.sdk.instabot.balloons;

/**
 * Balloon base class.
 * This is representation of balloons that can be places into slots
 */
public abstract class Balloon {
}
