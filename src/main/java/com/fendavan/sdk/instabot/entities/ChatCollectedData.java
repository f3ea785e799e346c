/*
 * Holds a serializable summary of one bot chat: whether it was abandoned, the last node reached,
 * seconds spent, a start date string, a status string and the list of answers given. An Answer
 * pairs a node with an action. It is built either from objects or from numeric ids wrapped in new
 * BaseObject instances, and carries either free text or an array of selected options.
 */
package com.fendavan.sdk.instabot.entities;

import com.fendavan.sdk.base.BaseObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Chat collected data model for sending summarized data about current interactive bot
 */
public class ChatCollectedData implements Serializable {
    public static final String NO_REPLY = "noreply";
    public static final String ENGAGED = "engaged";
    public static final String COMPLETED = "completed";
    public boolean isAbandoned;
    public BaseObject lastNode;
    public long timeSpentSeconds;
    public String startDate;

    /**
     * Defaults to NO_REPLY, so a summary whose status is never assigned reports that value.
     */
    public String status = NO_REPLY;

    public ArrayList<Answer> answers = new ArrayList();

    public static class Answer implements Serializable {
        public BaseObject node;
        public BaseObject action;
        public String[] selectedOptions;
        public String answer;

        public Answer() { }
        public Answer(BaseObject node, BaseObject action, String answer) {
            this(node, action);
            this.answer = answer;
        }
        public Answer(long nodeId, long answerId, String answer) {
            this(nodeId, answerId);
            this.answer = answer;
        }
        public Answer(BaseObject node, BaseObject action, String[] selectedOptions) {
            this(node, action);
            this.selectedOptions = selectedOptions;
        }
        public Answer(long nodeId, long answerId, String[] selectedOptions) {
            this(nodeId, answerId);
            this.selectedOptions = selectedOptions;
        }
        /**
         * Wraps both ids in new BaseObject instances, so the id-based constructors fill the same
         * node and action fields as the object-based ones.
         */
        private Answer(long nodeId, long answerId) {
            this(new BaseObject(nodeId), new BaseObject(answerId));
        }

        private Answer(BaseObject node, BaseObject action) {
            this.node = node;
            this.action = action;
        }
    }
}
