/*
 * Contract between the chat view and the conversation logic: starting a conversation, expanding
 * tree nodes into balloons, handling choices, links and free text, and closing. The delay
 * constants are in milliseconds.
 */
package com.fendavan.sdk.instabot;

import com.fendavan.sdk.instabot.balloons.Balloon;

import java.util.HashMap;
import java.util.List;

public interface InstabotPresenter {
    /**
     * Interface fields are implicitly public static final. These are the millisecond values the
     * implementation passes to the view for pacing balloons, input and closing.
     */
    long DELAY_AFTER_STATEMENT = 1_000;
    long TYPING_ANIMATION_DURATION = 1_000;
    long DELAY_BEFORE_CLOSE = 3_000;

    void attachView(InstabotView view);

    void detachView();

    /**
     * In the implementation, this must run first, because it creates the interactor that the tree
     * and action methods read.
     */
    void initConversation(long conversationId, long chatId);

    void expandTree(long treeId);

    void expandTreeWithDelay(long treeId);

    void showMultiSelect(String[] options);

    void onSelectOptions(String[] options);

    void addUserBalloon(String title);

    void addBalloons(List<Balloon> balloonList);

    void addBalloons(Balloon... balloon);

    void addBalloonsWithDelay(long delay, List<Balloon> balloonList);

    void addBalloonsWithDelay(long delay, Balloon... balloon);

    void processAppPage(HashMap data);

    void processMailLink(String link);

    void processHttpLink(String link);

    void showError(String serverErrorMessage);

    void onCallActionWith(int actionPosition);

    void showFreeTextInput();

    void showFreeTextInputWithDelay(long delay);

    void closeView();

    void closeViewWithDelay();

    void forceCloseView();

    void checkFreeInput();

    void setCustomProperty(String key, Object value);
}
