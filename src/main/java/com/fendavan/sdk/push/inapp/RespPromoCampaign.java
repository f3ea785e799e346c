/*
 * Response body of a promo campaign: the campaign's promo code and a preview. The preview extends
 * the overlay preview with a background color, a promo-code font, and navigation and share
 * settings.
 */
package com.fendavan.sdk.push.inapp;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.base.TextFont;
import com.fendavan.sdk.push.InAppResponse;
import com.fendavan.sdk.tools.RokoColorUtils;

/**
 * Body of GET /promo/campaigns/{id}.
 */
public class RespPromoCampaign extends BaseResponse {

    private static final long serialVersionUID = 1L;

    public PromoCampaign data;

    public static class PromoCampaign extends BaseObject {
        private static final long serialVersionUID = 1L;
        public String promoCode;
        public Preview preview;
    }

    public static class Preview extends InAppResponse.OverlayPreview {
        private static final long serialVersionUID = 1L;
        public String backgroundColor;
        public TextFont promoCodeFont;
        public InAppResponse.InAppNavigation navigation;
        public InAppResponse.InAppShare share;

        /**
         * Converts the stored color string with RokoColorUtils.getColor, so a null, empty or
         * unreadable value yields opaque black instead of throwing.
         */
        public int getBackgroundColor() {
            return RokoColorUtils.getColor(backgroundColor);
        }
    }
}
