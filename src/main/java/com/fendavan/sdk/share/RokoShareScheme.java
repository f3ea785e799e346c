package com.fendavan.sdk.share;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Look and channels of the share sheet, as set on the server.
 */
public class RokoShareScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;
    public List<RokoShareChannel> channels;

    /** The enabled channels in their order; never null. */
    public List<RokoShareChannel> getEnabledChannels() {
        List<RokoShareChannel> enabled = new ArrayList<>();
        if (channels != null) {
            for (RokoShareChannel channel : channels) {
                if (channel.enabled) {
                    enabled.add(channel);
                }
            }
        }
        return enabled;
    }

    /** The channel of the given type, or null. */
    public RokoShareChannel getChannel(String channelType) {
        if (channels != null) {
            for (RokoShareChannel channel : channels) {
                if (channelType.equalsIgnoreCase(channel.channelType)) {
                    return channel;
                }
            }
        }
        return null;
    }
}
