/*
 * Names the five share channels and maps each to the lower-case string used to look it up in the
 * share scheme and in event parameters.
 */
package com.fendavan.sdk.share;

public enum RokoShareChannelType {
    EMAIL("email"), SMS("sms"), TWITTER("twitter"), FACEBOOK("facebook"), COPY("copy");

    private String typeAsString;

    private RokoShareChannelType(String type){
        this.typeAsString = type;
    }

    public String getTypeAsString() {
        return this.typeAsString;
    }

    /**
     * Matches case-insensitively, so "EMAIL" gives EMAIL; unknown or null input returns null.
     */
    public static RokoShareChannelType getByString(String s){
        if ("email".equalsIgnoreCase(s)){
            return EMAIL;
        }
        if ("sms".equalsIgnoreCase(s)){
            return SMS;
        }
        if ("twitter".equalsIgnoreCase(s)){
            return TWITTER;
        }
        if ("facebook".equalsIgnoreCase(s)){
            return FACEBOOK;
        }
        if ("copy".equalsIgnoreCase(s)){
            return COPY;
        }
        return null;
    }
}
