package com.fendavan.sdk.instabot;

import com.fendavan.sdk.instabot.InstabotResponse.Data.ConversationTree;
import com.fendavan.sdk.instabot.InstabotResponse.Data.ConversationTree.Action;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Carries out an action of the current conversation node: shows the user's answer, stores it in
 * the node's custom property, then follows the action to its child node, or ends the conversation
 * (opening the action's link or app page, if it has one).
 */
class ActionProcessor {

    /** Date answers come from the picker as M/d/yyyy and are stored as ISO dates in UTC. */
    private static final String PICKER_DATE = "M/d/yyyy";
    private static final String PROPERTY_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final InstabotLogger logger;
    private ConversationTree currentTree;

    ActionProcessor(InstabotLogger logger) {
        this.logger = logger;
    }

    void setCurrentTree(ConversationTree currentTree) {
        this.currentTree = currentTree;
    }

    void process(Action action, InstabotPresenter presenter, boolean automatic) {
        if (!automatic) {
            presenter.addUserBalloon(action.buttonText);
            logger.markAsEngaged();
            if (currentTree.customProperty != null) {
                presenter.setCustomProperty(currentTree.customProperty.name, propertyValue(action.buttonText));
            }
        }

        if (action.childNode != null) {
            presenter.expandTreeWithDelay(action.childNode.objectId);
            return;
        }

        logger.fireConversationCompletedEvent();
        String url = action.externalUrl;
        if (url != null && url.startsWith("mailto:")) {
            presenter.processMailLink(url);
        } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            presenter.processHttpLink(url);
        } else if (action.parameters != null && !action.parameters.isEmpty()) {
            presenter.processAppPage(action.parameters);
        } else {
            presenter.closeViewWithDelay();
        }
    }

    /** The answer typed as the custom property's field type says. */
    private Object propertyValue(String answer) {
        String fieldType = currentTree.customProperty.fieldType;
        if ("multiSelect".equals(currentTree.promptType)) {
            return answer.split(", ");
        }
        if ("integer".equals(fieldType)) {
            try {
                return Long.valueOf(answer.trim());
            } catch (NumberFormatException e) {
                return answer;
            }
        }
        if ("dateTime".equals(fieldType)) {
            try {
                SimpleDateFormat iso = new SimpleDateFormat(PROPERTY_DATE, Locale.US);
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat picker = new SimpleDateFormat(PICKER_DATE, Locale.US);
                picker.setTimeZone(TimeZone.getTimeZone("UTC"));
                return iso.format(picker.parse(answer));
            } catch (ParseException e) {
                return answer;
            }
        }
        return answer;
    }
}
