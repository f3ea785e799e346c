package com.fendavan.sdk.instabot.entities;

import com.fendavan.sdk.base.BaseObject;

/**
 * A started chat; objectId is the chat id, conversation what the chat runs.
 */
public class Chat extends BaseObject {

    public Conversation conversation;
}
