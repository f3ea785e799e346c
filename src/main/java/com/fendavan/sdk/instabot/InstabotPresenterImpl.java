/*
 * Drives a conversation. initConversation seeds the logger, fires the sent event, builds a
 * ConversationInteractor and expands the current tree. Expanding a node fills placeholders in the
 * message, shows the balloons built from it through the attached view, and then acts on the prompt
 * type. A statement auto-runs its action, freeText opens text input, and multiSelect shows
 * options. User choices are logged through InstabotLogger and handed to ActionProcessor, with this
 * presenter as its callback. The view-facing methods require an attached view.
 */
package com.fendavan.sdk.instabot;

import android.text.TextUtils;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.instabot.balloons.Balloon;
import com.fendavan.sdk.instabot.balloons.BalloonFactory;
import com.fendavan.sdk.instabot.balloons.TextBalloon;
import com.fendavan.sdk.instabot.balloons.UserTextBalloon;
import com.fendavan.sdk.instabot.interactors.ConversationInteractor;
import com.fendavan.sdk.json.Json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstabotPresenterImpl implements InstabotPresenter {

    private ActionProcessor actionProcessor;
    private InstabotView view;
    private ConversationInteractor interactor;
    private BalloonFactory balloonFactory;
    private InstabotLogger logger;
    private Map<String, Object> customProperties;

    /**
     * Placeholders have the form {CUSTPROP:KEY}, with KEY upper-cased.
     */
    private static final String CUSTPROP_PREFIX = "CUSTPROP:";

    /**
     * Matches a timestamp such as yyyy-MM-ddTHH:mm:ssZ. innerDateFormat lacks the Z, and
     * DateFormat.parse(String) may stop before the end of its input, so the trailing Z is ignored
     * and the time is read in the default zone.
     */
    private static final String datePattern = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z";
    private static final SimpleDateFormat innerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM/dd/yyyy");


    public InstabotPresenterImpl() {
        this.customProperties = new HashMap<>();
        balloonFactory = new BalloonFactory();
        logger = new InstabotLogger();
        actionProcessor = new ActionProcessor(logger);
    }

    /**
     * Package-private setters (this one and those for the interactor and balloon factory) replace
     * collaborators built here or in initConversation.
     */
    void setActionProcessor(ActionProcessor actionProcessor) {
        this.actionProcessor = actionProcessor;
    }

    @Override
    public void attachView(InstabotView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void addBalloons(Balloon... balloons) {
        // A null array is ignored; otherwise the view must be attached.
        if (balloons == null) return;
        view.showBalloons(balloons);
    }

    @Override
    public void addBalloons(List<Balloon> balloonList) {
        // Copies the list into an array to reuse the varargs overload.
        Balloon[] balloons = new Balloon[balloonList.size()];
        balloonList.toArray(balloons);

        addBalloons(balloons);
    }

    @Override
    public void addBalloonsWithDelay(long delay, Balloon... balloons) {
        if (balloons == null) return;
        view.showBalloonsWithDelay(delay, balloons);
    }

    @Override
    public void addBalloonsWithDelay(long delay, List<Balloon> balloonList) {
        Balloon[] balloons = new Balloon[balloonList.size()];
        balloonList.toArray(balloons);

        addBalloonsWithDelay(delay, balloons);
    }

    @Override
    public void initConversation(long conversationId, long chatId) {
        logger.conversationId = conversationId;
        logger.chatId = chatId;
        // Uses System.nanoTime because InstabotLogger computes elapsed time by subtracting this
        // value from System.nanoTime.
        logger.initConversationTime = System.nanoTime();
        logger.fireConversationSentEvent();
        interactor = new ConversationInteractor(conversationId);
        expandTree(interactor.getCurrentTree().objectId);
    }

    @Override
    public void onCallActionWith(int actionPosition) {
        // actionPosition indexes the current node's actions; an out-of-range value makes List.get
        // throw.
        InstabotResponse.Data.ConversationTree.Action action = interactor.getCurrentTree().actions.get(actionPosition);
        processAction(action, false);
    }

    @Override
    public void expandTree(long treeId) {
        expandTree(treeId, 0);
    }

    @Override
    public void expandTreeWithDelay(long treeId) {
        expandTree(treeId, DELAY_AFTER_STATEMENT);
    }

    /**
     * An unknown id does nothing. The message text is formatted only while balloons are built and
     * is then restored, so the tree keeps its placeholders and later logging sees the raw text.
     * For example, if expandTreeWithDelay yields 3 balloons, the first is passed with 1000 ms and
     * the other two together with TYPING_ANIMATION_DURATION.
     */
    private void expandTree(long treeId, long delay) {
        InstabotResponse.Data.ConversationTree newTree = interactor.getTree(treeId);
        if (newTree == null) return;
        interactor.setCurrentTree(newTree);
        String messageText = newTree.messageText;
        newTree.messageText = formatMessage(newTree.messageText);
        logger.conversationNodeId = newTree.objectId;

        List<Balloon> balloons = balloonFactory.buildBalloons(newTree);
        // With no balloons, the method returns before the prompt-type handling, so no action,
        // input or options follow.
        if (balloons.size() == 0) return;
        addBalloonsWithDelay(delay, balloons.get(0));

        if (balloons.size() > 1) {
            List<Balloon> leftBalloonList = balloons.subList(1, balloons.size());
            addBalloonsWithDelay(TYPING_ANIMATION_DURATION, leftBalloonList);
        }

        newTree.messageText = messageText;

        // A statement processes its first action automatically. multiSelect reads its options from
        // the first action too.
        if ("statement".equals(newTree.promptType)) {
            processAction(newTree.actions.get(0), true);
        } else if ("freeText".equals(newTree.promptType)) {
            showFreeTextInputWithDelay(DELAY_AFTER_STATEMENT);
        } else if ("multiSelect".equals(newTree.promptType)) {
            showMultiSelect(newTree.actions.get(0).multiSelectOptions);
        }
    }

    @Override
    public void showMultiSelect(String[] options) {
        view.showMultiSelect(options);
    }

    @Override
    public void onSelectOptions(String[] options) {
        InstabotResponse.Data.ConversationTree currentNode = interactor.getCurrentTree();
        InstabotResponse.Data.ConversationTree.Action action = currentNode.actions.get(0);
        // The action's buttonText is overwritten with the options joined by ", ". The logger
        // receives the array and joins it with "," on its own.
        action.buttonText = TextUtils.join(", ", options);
        logger.fireMultiselectEvents(action.objectId, currentNode.messageText, options);
        actionProcessor.setCurrentTree(currentNode);
        actionProcessor.process(action, this, false);
    }

    /**
     * Null or empty text is returned unchanged. The logged-in user's properties are applied before
     * the local ones. A placeholder filled in the first pass is gone by the second, so for a key
     * present in both, the user's value is used.
     */
    private String formatMessage(String text) {
        if (TextUtils.isEmpty(text)) return text;

        if (RokoAccount.getLoginUser(RokoMobi.getInstance()) != null) {
            for (Map.Entry entry : (Set<Map.Entry>) RokoAccount.getLoginUser().customProperties.entrySet()) {
                text = formatMessage(text, (String) entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, Object> entry : customProperties.entrySet()) {
            text = formatMessage(text, entry.getKey(), entry.getValue());
        }

        // Any leftover {word:word} token is removed, so "Hi {CUSTPROP:NAME}!" with no NAME value
        // becomes "Hi !". Tokens containing characters outside \w are left in place.
        String stringsToDelete[] = {"\\{\\w+:\\w+\\}"};
        for (String s : stringsToDelete) {
            text = text.replaceAll(s, "");
        }
        text = text.replace("mailto:", "");
        return text;
    }

    private String formatMessage(String text, String placeholderKey, Object value) {
        String resultValue = "";

        // 3.0 becomes "3", while 3.5 stays "3.5".
        if (value instanceof Float || value instanceof Double) {
            resultValue = String.valueOf(value);
            resultValue = resultValue.endsWith(".0") ?
                    resultValue.substring(0, resultValue.length() - 2) : resultValue;
        } else if (value instanceof String && !((String) value).isEmpty() && ((String) value).matches(datePattern)) {
            try {
                Date date = innerDateFormat.parse((String) value);
                resultValue = displayDateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (value instanceof String[]) {
            // A String[] such as {"a","b"} prints as "[a, b]", and the brackets are stripped to
            // give "a, b". A null value leaves the placeholder replaced with an empty string.
            resultValue = Arrays.asList((String[]) value).toString();
            resultValue = resultValue.substring(1, resultValue.length() - 1);
        } else if (value != null) {
            resultValue = String.valueOf(value);
        }

        // toUpperCase uses the default locale. Keys that differ only in case map to the same
        // placeholder, and the first one applied wins.
        placeholderKey = CUSTPROP_PREFIX + placeholderKey.toUpperCase();
        text = text.replace("{" + placeholderKey + "}", resultValue);
        return text;
    }

    @Override
    public void showError(String serverErrorMessage) {
        addBalloons(new TextBalloon(serverErrorMessage));
    }

    @Override
    public void showFreeTextInput() {
        view.showFreeTextInput(interactor.getCurrentTree());
    }

    @Override
    public void showFreeTextInputWithDelay(long delay) {
        view.showFreeTextInputWithDelay(DELAY_AFTER_STATEMENT, interactor.getCurrentTree());
    }

    @Override
    public void addUserBalloon(String title) {
        addBalloons(new UserTextBalloon(title));
    }

    @Override
    public void processAppPage(HashMap data) {
        view.showAppPage(Json.serialize(data));
    }

    @Override
    public void processMailLink(String nativeScheme) {
        view.openMailLink(nativeScheme);
    }

    @Override
    public void processHttpLink(String nativeScheme) {
        view.openHttpLink(nativeScheme);
    }

    @Override
    public void closeView() {
        view.close();
    }

    @Override
    public void closeViewWithDelay() {
        view.closeWithDelay(DELAY_BEFORE_CLOSE);
    }

    @Override
    public void forceCloseView() {
        // The closed event is fired first, so the collected data is sent as abandoned before the
        // view closes.
        logger.fireConversationClosedEvent();
        view.forceClose();
    }


    void setInteractor(ConversationInteractor interactor) {
        this.interactor = interactor;
    }

    void setBalloonFactory(BalloonFactory balloonFactory) {
        this.balloonFactory = balloonFactory;
    }

    /**
     * Logs the input against the current node, then gives the processor that node before it runs
     * the action.
     */
    private void processAction(InstabotResponse.Data.ConversationTree.Action action, boolean automatic) {
        InstabotResponse.Data.ConversationTree current = interactor.getCurrentTree();
        logger.fireUserInputEvent(action, current);
        actionProcessor.setCurrentTree(current);
        actionProcessor.process(action, this, automatic);
    }

    @Override
    public void checkFreeInput() {
        InstabotResponse.Data.ConversationTree current = interactor.getCurrentTree();
        // Re-opens text input only when the current node expects free text.
        if ("freeText".equals(current.promptType)) {
            showFreeTextInput();
        }
    }

    @Override
    public void setCustomProperty(String key, Object value) {
        // Stored on the account user and in the local map, and used by formatMessage from the next
        // expanded node onward.
        RokoAccount.setUserCustomProperty(key, value);
        customProperties.put(key, value);
    }
}
