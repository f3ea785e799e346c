/*
 * Names the three link kinds, each with its lowercase text form.
 */
package com.fendavan.sdk.links;

public enum RokoLinkType {

    REFERRAL("referral"),
    SHARE("share"),
    PROMO("promo");

    private String typeAsString;

    RokoLinkType(String argument) {
        this.typeAsString = argument;
    }

    public String getTypeAsString() {
        return typeAsString;
    }

    /**
     * Matches case-insensitively, so "Promo" gives PROMO; any other text, null included, gives
     * null.
     */
    public static RokoLinkType getByString(String str) {
        if ("referral".equalsIgnoreCase(str))
            return REFERRAL;
        else if ("share".equalsIgnoreCase(str))
            return SHARE;
        else if ("promo".equalsIgnoreCase(str))
            return PROMO;
        else
            return null;
    }
}
