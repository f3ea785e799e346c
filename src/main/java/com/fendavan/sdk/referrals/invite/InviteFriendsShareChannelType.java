/*
 * Names the five share channels and maps each one to and from the lower-case type string used in
 * the share scheme's channel data.
 */
package com.fendavan.sdk.referrals.invite;

public enum InviteFriendsShareChannelType {
    EMAIL("email"),
    SMS("sms"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    COPY("copy");

    InviteFriendsShareChannelType(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    private String typeAsString;

    public String getTypeAsString() {
        return typeAsString;
    }

    /**
     * Matching is exact and case-sensitive. Null or any other string returns null; for example,
     * "Email" returns null.
     */
    public static InviteFriendsShareChannelType getByString (String type){

        if ("email".equals(type)){
            return EMAIL;
        } else if ("sms".equals(type)){
            return SMS;
        } else if ("twitter".equals(type)){
            return TWITTER;
        } else if ("facebook".equals(type)){
            return FACEBOOK;
        } else if ("copy".equals(type)){
            return COPY;
        }
        return null;
    }
}
