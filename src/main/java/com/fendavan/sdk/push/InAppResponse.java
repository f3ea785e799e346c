/*
 * Data model for an in-app overlay response. InAppResponse wraps an InAppData holding preview text
 * and image, left and right navigation buttons and share settings, with most nested classes
 * implementing Serializable. Two helpers turn raw fields into Android values: the alignment string
 * becomes a Gravity constant, and the share channels are filtered down to the enabled ones.
 */
package com.fendavan.sdk.push;

import android.text.TextUtils;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.base.TextFont;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InAppResponse extends BaseResponse {

    private static final long serialVersionUID = -1128397432985320351L;

    /**
     * PushNotificationHelper reads name, campaignId and campaignName from this object after
     * parsing the overlays response body.
     */
    public InAppData data;

    public static class InAppData extends BaseObject {

        private static final long serialVersionUID = -7708392718764663042L;

        public String updateDate;
        public String name;
        public String createDate;
        public String backgroundColor;
        public OverlayPreview preview;
        public InAppNavigation navigation;
        public InAppShare share;
        public String campaignId;
        public String campaignName;

        /**
         * Converts the stored color string via RokoColorUtils; the raw string stays in
         * backgroundColor.
         */
        public int getBackgroundColor() {
            return RokoColorUtils.getColor(backgroundColor);
        }
    }


    public static class OverlayPreview implements Serializable {

        private static final long serialVersionUID = 3925826047882372539L;

        public TextFont messageTextFont;
        public String messageText;
        public ImageFileGroup imageFileGroup;
        public String messageTextAlignment;
        public boolean showImage;

        /**
         * Matching is exact and case-sensitive: "center" gives CENTER_HORIZONTAL and "justify"
         * gives FILL_HORIZONTAL. "Center", an empty string, null or any other value falls through
         * to NO_GRAVITY.
         */
        public int getMessageTextAlignment() {
            if (!TextUtils.isEmpty(messageTextAlignment)) {
                if ("center".equals(messageTextAlignment))
                    return android.view.Gravity.CENTER_HORIZONTAL;
                else if ("left".equals(messageTextAlignment))
                    return android.view.Gravity.LEFT;
                else if ("right".equals(messageTextAlignment))
                    return android.view.Gravity.RIGHT;
                else if ("justify".equals(messageTextAlignment))
                    return android.view.Gravity.FILL_HORIZONTAL;
            }
            return android.view.Gravity.NO_GRAVITY;
        }
    }

    public static class InAppNavigation implements Serializable {

        private static final long serialVersionUID = 5542218352709389166L;

        public NaviButton leftButton;
        public NaviButton rightButton;
    }

    public static class NaviButton implements Serializable {

        private static final long serialVersionUID = -6175796351667279837L;

        public ImageFileGroup imageFileGroup;
        public boolean enabled;
        public LinkTarget linkTarget;
        @SuppressWarnings("unused")
        public String action;
    }

    public static class LinkTarget extends BaseObject {

        private static final long serialVersionUID = 9111907215627734697L;

        public String description;
        public String name;
    }

    public static class InAppShare implements Serializable {

        private static final long serialVersionUID = 5712637113254774544L;

        public boolean enabled;
        public String promptText;
        public TextFont promptTextFont;
        public List<RokoShareChannel> channels;

        /**
         * Builds a fresh list on each call and keeps the original order; a null channels list
         * yields an empty list rather than null, so callers can iterate without a check. For
         * channels [a enabled, b disabled, c enabled] the result is [a, c].
         */
        public List<RokoShareChannel> getEnabledChannels() {
            List<RokoShareChannel> enabledChannels = new ArrayList<>();
            if (channels != null) {
                for (RokoShareChannel rokoShareChannel : channels) {
                    if (rokoShareChannel.enabled)
                        enabledChannels.add(rokoShareChannel);
                }
            }
            return enabledChannels;
        }
    }
}
