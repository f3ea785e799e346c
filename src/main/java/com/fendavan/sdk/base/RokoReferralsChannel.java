/*
 * Serializable description of a referral channel: its type, display texts, image group and enabled
 * flags.
 */
package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class RokoReferralsChannel implements Serializable {


    public ImageFileGroup imageFileGroup;
    public String channelType;

    public String headerText;
    public String footerText;
    public String bodyText;
    public String subjectText;

    public boolean enabled;
    public boolean isSubjectFromSource;

    /**
     * Transient, so a deserialized channel has no loaded image until one is set again.
     */
    public transient Drawable imageDrawable;

}
