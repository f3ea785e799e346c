/*
 * Holds the typed payload of a response: a Data object with name, status, application name and
 * send counters, a ConversationTree of message nodes, and a MessageStyle of chat colors. Each
 * Action can carry a childNode, which is another ConversationTree, so the conversation forms a
 * tree that is walked by following childNode links. The only logic here is isShowable, which
 * checks the per-user send limit against the sent count.
 */
package com.fendavan.sdk.instabot;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class InstabotResponse extends BaseResponse {

    public Data data;

    public static class Data extends BaseObject implements Serializable {

        public String name;
        public String status;
        public String applicationName;
        public ConversationTree conversationTree;

        public int sendPerUserLimit;
        public int sentCount;
        public boolean isSentToUser;
        public boolean isSentLimitReached;

        public MessageStyle messageStyle;

        /**
         * A limit of 0 means no cap, so the result is true. Otherwise the result is true only
         * while sentCount is below the limit: limit 3 with 2 sent gives true, and with 3 sent
         * gives false. isSentLimitReached is not consulted.
         */
        public boolean isShowable() {
            return sendPerUserLimit == 0 || sentCount < sendPerUserLimit;
        }

        /**
         * One node of the conversation, with message text, an optional image and a list of
         * actions; nesting comes only from Action.childNode.
         */
        public static class ConversationTree extends BaseObject {

            public String actionOnValidationError;
            public String promptType;
            public String validationErrorMessage;
            public String messageText;
            public Image image;
            public ArrayList<Action> actions;
            public CustomProperty customProperty;

            public static class Image extends BaseObject {

                public String urlExpiresAt;
                public String url;

            }

            /**
             * A choice offered at a node. Besides its public fields it has a getter and setter
             * pair for every field except multiSelectOptions.
             */
            public static class Action extends BaseObject {

                public String actionType;
                public String buttonText;
                public String externalUrl;
                public String sharePostAction;
                public Image cardImage;
                public String cardDescription;

                /**
                 * Raw HashMap with no key or value types, so readers must cast entries themselves.
                 */
                public HashMap parameters;

                /**
                 * Multiselect button parameter
                 */
                public String[] multiSelectOptions;

                /**
                 * The next node reached through this action, which gives the tree its recursion.
                 */
                public ConversationTree childNode;

                public String getActionType() {
                    return actionType;
                }

                public void setActionType(String actionType) {
                    this.actionType = actionType;
                }

                public String getButtonText() {
                    return buttonText;
                }

                public void setButtonText(String buttonText) {
                    this.buttonText = buttonText;
                }

                public String getSharePostAction() {
                    return sharePostAction;
                }

                public void setSharePostAction(String sharePostAction) {
                    this.sharePostAction = sharePostAction;
                }

                public String getExternalUrl() {
                    return externalUrl;
                }

                public void setExternalUrl(String externalUrl) {
                    this.externalUrl = externalUrl;
                }

                public Image getCardImage() {
                    return cardImage;
                }

                public void setCardImage(Image cardImage) {
                    this.cardImage = cardImage;
                }

                public String getCardDescription() {
                    return cardDescription;
                }

                public void setCardDescription(String cardDescription) {
                    this.cardDescription = cardDescription;
                }

                public HashMap getParameters() {
                    return parameters;
                }

                public void setParameters(HashMap parameters) {
                    this.parameters = parameters;
                }

                public ConversationTree getChildNode() {
                    return childNode;
                }

                public void setChildNode(ConversationTree childNode) {
                    this.childNode = childNode;
                }
            }

            /**
             * Non-static and package-private, so an instance needs an enclosing ConversationTree
             * and cannot be created from outside the package.
             */
            class CustomProperty extends BaseObject {

                public String fieldType;
                public String description;
                public String createDate;
                public String updateDate;
                public String name;
                public String valueFormat;
                public boolean isList;
                public boolean isUnique;

            }

        }

        /**
         * Unlike the other nested types, it does not extend BaseObject; colors are held as plain
         * strings with no parsing in this class.
         */
        public static class MessageStyle implements Serializable {

            public boolean useChatIcon;
            public ChatIconFileGroup chatIconFileGroup;
            public String dialogueColor;
            public String dialogueTextColor;
            public String userDialogueColor;
            public String userDialogueTextColor;
            public String closeButtonText;
            public String closeButtonTextColor;
            public String inputButtonColor;
            public String inputButtonTextColor;
            public String backgroundColor;

            /**
             * Inner class, so each group is tied to an enclosing MessageStyle instance.
             */
            class ChatIconFileGroup extends BaseObject {

                public File[] files;

                /**
                 * Each entry has package-private alias and url fields and a file field of its own
                 * type, so entries can nest.
                 */
                class File extends BaseObject {

                    String alias;
                    File file;
                    String url;

                }

            }

        }

    }

}
