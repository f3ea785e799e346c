/*
 * Plain holder of an opened push's extras, filled field by field; payload is a raw, untyped map.
 */
package com.fendavan.sdk.push;

import java.util.HashMap;

/**
 * The extras of an opened push notification.
 */
public class PushData {
    public String rkMsgId;
    public String message;
    public String from;
    public String collapseKey;
    public String promoCode;
    public String overlayId;
    public String promoCampaignId;
    public String conversationId;
    public HashMap payload;
}
