package com.fendavan.sdk.instabot.entities;

import com.fendavan.sdk.instabot.InstabotResponse;

/**
 * A conversation of a chat: a copy of the conversation data loaded from the server.
 */
public class Conversation extends InstabotResponse.Data {

    public Conversation(InstabotResponse.Data data) {
        objectId = data.objectId;
        name = data.name;
        status = data.status;
        applicationName = data.applicationName;
        conversationTree = data.conversationTree;
        sendPerUserLimit = data.sendPerUserLimit;
        sentCount = data.sentCount;
        isSentToUser = data.isSentToUser;
        isSentLimitReached = data.isSentLimitReached;
        messageStyle = data.messageStyle;
    }
}
