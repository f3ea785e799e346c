/*
 * Action that RokoShare's senders pass on; its doAction logs the completed share.
 */
package com.fendavan.sdk.share;

public interface RokoShareAction {
    void doAction();
}
