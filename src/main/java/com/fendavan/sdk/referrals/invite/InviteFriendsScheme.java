/*
 * Serializable holder of the invite-friends dialog's server-set look: background color, SMS invite
 * text, close, invite and share button settings, a banner and a headline. The nested groups are
 * plain field bags with no logic. Colors stay strings, and the code that reads the scheme turns
 * them into color values.
 */
package com.fendavan.sdk.referrals.invite;

import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.TextFont;

import java.io.Serializable;

/**
 * Look and texts of the invite-friends dialog, as set on the server.
 */
public class InviteFriendsScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    public String backgroundColor;
    public InviteMessage inviteMessage;
    public ActionButtons actionButtons;
    public Banner navigation;
    public Headline headline;

    /**
     * The nested groups implement Serializable so that the whole scheme serializes together with
     * its outer class. None of them declares a serialVersionUID of its own.
     */
    public static class InviteMessage implements Serializable {
        public String smsText;
    }

    public static class ActionButtons implements Serializable {
        public boolean closeButtonEnabled;
        public boolean useTextForCloseButton;
        public String closeButtonText;
        public TextFont closeButtonTextFont;
        public ImageFileGroup closeButtonImageFileGroup;
        public String inviteButtonText;
        public String inviteButtonColor;
        public TextFont inviteButtonTextFont;
        public boolean shareButtonEnabled;
        public String shareButtonText;
        public String shareButtonColor;
        public TextFont shareButtonTextFont;
    }

    public static class Banner implements Serializable {
        public String bannerText;
        public TextFont bannerTextFont;
    }

    public static class Headline implements Serializable {
        public String headlineText;
        public TextFont headlineTextFont;
    }
}
