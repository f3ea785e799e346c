/*
 * Supplies a workout Summary on request and receives state changes as int codes.
 */
package hu.meldalio.futotars.listeners;

import hu.meldalio.futotars.collection.model.workout.summary.Summary;

public interface SummaryProvider {

    Summary getSummary();

    void onStateChanged(int state);

}
