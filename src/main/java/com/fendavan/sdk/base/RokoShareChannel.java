package com.fendavan.sdk.base;

import com.fendavan.sdk.share.RokoShareChannelType;

/**
 * A share channel (email, sms, twitter, facebook) with its texts and image.
 */
public class RokoShareChannel extends RokoReferralsChannel {

    public RokoShareChannelType getChannelType() {
        return RokoShareChannelType.getByString(channelType);
    }
}
