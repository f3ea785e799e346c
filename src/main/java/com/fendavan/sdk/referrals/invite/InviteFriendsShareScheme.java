package com.fendavan.sdk.referrals.invite;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoReferralsChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Look and channels of the referral share sheet, as set on the server.
 */
public class InviteFriendsShareScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;
    public List<RokoReferralsChannel> channels;

    /** The enabled channels in their order; never null. */
    public List<RokoReferralsChannel> getEnabledChannels() {
        List<RokoReferralsChannel> enabled = new ArrayList<>();
        if (channels != null) {
            for (RokoReferralsChannel channel : channels) {
                if (channel.enabled) {
                    enabled.add(channel);
                }
            }
        }
        return enabled;
    }

    /** The channel of the given type, or null. */
    public RokoReferralsChannel getChannel(String channelType) {
        if (channels != null) {
            for (RokoReferralsChannel channel : channels) {
                if (channelType.equalsIgnoreCase(channel.channelType)) {
                    return channel;
                }
            }
        }
        return null;
    }
}
