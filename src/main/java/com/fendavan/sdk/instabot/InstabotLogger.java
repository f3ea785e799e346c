/*
 * Records analytics events for one conversation and accumulates the user's answers into a
 * ChatCollectedData. The caller sets the public fields (ids, current node, start time) before
 * firing. Each instance event method builds an Event from those fields and passes it to
 * RokoLogger.addEvents. Input and multiselect events append answers and clear isInitialQuestion.
 * Completed and closed events send the collected data through Instabot.client().setChatResponseCmd
 * and then start a fresh ChatCollectedData. The session-end event is static and takes its values
 * as arguments.
 */
package com.fendavan.sdk.instabot;

import android.text.TextUtils;

import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.instabot.entities.ChatCollectedData;

public class InstabotLogger {
    /**
     * Attribute keys set on events; the same keys are used to read values back out of a built
     * event.
     */
    private static final String CONVERSATION_ID = "conversationId";
    private static final String CONVERSATION_NODE_ID = "conversationNodeId";
    private static final String CONVERSATION_ACTION_ID = "conversationActionId";
    public static final String ANSWER = "answer";
    private static final String QUESTION_TEXT = "questionText";
    private static final String IS_INITIAL_QUESTION = "isInitialQuestion";
    private static final String BUTTON_TEXT = "buttonText";
    private static final String TIME_IN_APP = "timeInApp";
    private static final String CHAT_ID = "chatId";

    /**
     * Event names passed to the Event constructor.
     */
    private static final String ROKO_CONVERSATION_SENT = "_ROKO.Conversation.Sent";
    private static final String ROKO_CONVERSATION_SESSION_ENDED = "_ROKO.Conversation.SessionEnded";
    private static final String ROKO_CONVERSATION_CLOSED = "_ROKO.Conversation.Closed";
    private static final String ROKO_CONVERSATION_USER_INPUT = "_ROKO.Conversation.UserInput";
    private static final String ROKO_CONVERSATION_COMPLETED = "_ROKO.Conversation.Completed";

    public long conversationId;
    public long conversationNodeId;
    /**
     * Must hold a System.nanoTime value, because elapsed time is computed as nanoTime minus this
     * value. Dividing by 1000000000 truncates to whole seconds, so 2.7e9 ns reports 2.
     */
    public long initConversationTime;
    public long sessionTime;
    /**
     * Stays true until the first input or multiselect event has been built, so that first event
     * still reports true.
     */
    public boolean isInitialQuestion = true;
    public long chatId ;
    /**
     * Replaced after each completed or closed report, so each report carries only the answers
     * gathered since the previous one.
     */
    public ChatCollectedData collectedData = new ChatCollectedData();

    /**
     * Static, so callers without a logger instance can report; initConversationTime must also come
     * from System.nanoTime.
     */
    public static void fireSessionEndEvent(long chatId, long conversationId, long initConversationTime) {
        RokoLogger.addEvents(
                new Event(ROKO_CONVERSATION_SESSION_ENDED)
                        .set(CONVERSATION_ID, conversationId)
                        .set(TIME_IN_APP, (System.nanoTime() - initConversationTime) / 1000000000)
                        .set(CHAT_ID, chatId)
        );
    }

    public void fireUserInputEvent(InstabotResponse.Data.ConversationTree.Action action,
                                   InstabotResponse.Data.ConversationTree currentTree) {
        Event event = buildUserInputEvent(action.objectId, currentTree.messageText, action.buttonText);
        // The node and action ids are read back from the event, so the collected answer matches
        // exactly what was logged.
        BaseObject nodeId = new BaseObject((Long) event.get(CONVERSATION_NODE_ID));
        collectedData.answers.add(new ChatCollectedData.Answer(nodeId, new BaseObject((Long) event.get(CONVERSATION_ACTION_ID)), (String) event.get(BUTTON_TEXT)));
        collectedData.lastNode = nodeId;
        RokoLogger.addEvents(event);
        isInitialQuestion = false;
    }

    public void markAsEngaged() {
        collectedData.status = "engaged";
    }

    public void fireConversationCompletedEvent() {
        Event event = new Event(ROKO_CONVERSATION_COMPLETED)
                        .set(CONVERSATION_ID, conversationId)
                        .set(TIME_IN_APP, (System.nanoTime() - initConversationTime) / 1000000000)
                        .set(CHAT_ID, chatId);
        // Uses the same truncated seconds value as the event. The data is sent before the reset on
        // the next lines.
        collectedData.timeSpentSeconds = (Long) event.get(TIME_IN_APP);
        collectedData.status = "completed";
        Instabot.client().setChatResponseCmd(chatId, collectedData);
        collectedData = new ChatCollectedData();

        RokoLogger.addEvents(event);
    }

    public void fireConversationClosedEvent() {
        Event event = new Event(ROKO_CONVERSATION_CLOSED)
                        .set(CONVERSATION_ID, conversationId)
                        .set(CONVERSATION_NODE_ID, conversationNodeId)
                        .set(TIME_IN_APP, (System.nanoTime() - initConversationTime) / 1000000000)
                        .set(IS_INITIAL_QUESTION, isInitialQuestion)
                        .set(CHAT_ID, chatId);
        // Marks the data abandoned and records the node that was current when the conversation
        // closed, taken from conversationNodeId.
        collectedData.isAbandoned = true;
        collectedData.lastNode = new BaseObject((Long) event.get(CONVERSATION_NODE_ID));
        collectedData.timeSpentSeconds = (Long) event.get(TIME_IN_APP);
        Instabot.client().setChatResponseCmd(chatId, collectedData);
        collectedData = new ChatCollectedData();
        RokoLogger.addEvents(event);
    }

    public void fireConversationSentEvent() {
        RokoLogger.addEvents(
                new Event(ROKO_CONVERSATION_SENT)
                        .set(CONVERSATION_ID, conversationId)
                        .set(CHAT_ID, chatId)
        );
    }

    private Event buildUserInputEvent(long objectId, String messageText, String buttonText) {
        return new Event(ROKO_CONVERSATION_USER_INPUT)
                .set(CONVERSATION_ID, conversationId)
                .set(CONVERSATION_NODE_ID, conversationNodeId)
                .set(CONVERSATION_ACTION_ID, objectId)
                .set(IS_INITIAL_QUESTION, isInitialQuestion)
                .set(QUESTION_TEXT, messageText)
                .set(BUTTON_TEXT, buttonText)
                .set(ANSWER, buttonText)
                .set(CHAT_ID, chatId);
    }

    /**
     * The options are joined with "," and cut to 256 characters for the event's button text and
     * answer. For example, {"A","B","C"} becomes "A,B,C". The collected answer keeps the full
     * array, uncut.
     */
    public void fireMultiselectEvents(long objectId, String messageText, String[] buttonText) {
        String s = TextUtils.join(",", buttonText);
        if (s.length() > 256)
            s = s.substring(0, 256);   //limit to 256 chars
        Event event = buildUserInputEvent(objectId, messageText, s);
        // Built from the raw ids and the option array, whereas fireUserInputEvent wraps the ids in
        // BaseObject.
        ChatCollectedData.Answer answer = new ChatCollectedData.Answer((Long) event.get(CONVERSATION_NODE_ID), (Long) event.get(CONVERSATION_ACTION_ID), buttonText);
        collectedData.answers.add(answer);
        collectedData.lastNode = answer.node;
        RokoLogger.addEvents(event);
        isInitialQuestion = false;
    }
}
