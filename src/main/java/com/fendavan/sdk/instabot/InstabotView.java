/*
 * Declares what the screen must offer the chat logic: showing balloons, free-text and multi-select
 * input, closing, and opening app pages, mail and web links, each show and close having a variant
 * that waits a given delay first.
 */
package com.fendavan.sdk.instabot;

import com.fendavan.sdk.instabot.balloons.Balloon;

public interface InstabotView {
    void showFreeTextInput(final InstabotResponse.Data.ConversationTree conversationTree);

    void showFreeTextInputWithDelay(
            final long delay,
            final InstabotResponse.Data.ConversationTree conversationTree
    );

    void close();

    void closeWithDelay(final long delay);

    void showBalloons(Balloon... balloons);

    void showBalloonsWithDelay(final long delay, final Balloon... balloons);

    void forceClose();

    void showMultiSelect(final String[] answers);

    void showAppPage(final String appId);

    void openMailLink(final String url);

    void openHttpLink(final String url);
}
