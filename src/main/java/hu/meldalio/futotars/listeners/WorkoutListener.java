/*
 * Callback that reports a loaded FeedItem, and progress with an int stage.
 */
package hu.meldalio.futotars.listeners;

import hu.meldalio.futotars.collection.model.FeedItem;

public interface WorkoutListener {

    void onDataLoaded(FeedItem feedItem);

    void onDataProgress(FeedItem feedItem, int stage);
}
