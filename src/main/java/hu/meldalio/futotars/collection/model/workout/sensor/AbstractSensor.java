package hu.meldalio.futotars.collection.model.workout.sensor;

import android.content.Context;

import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;

/**
 * Altalanos erzekelo keret, az osszes specialis implementacio
 * ebbol szarmazik.
 */
public abstract class AbstractSensor {

    /**
     * Stays -1 until the first lifecycle call. Subclasses switch on 0 start, 1 pause, 2 resume and
     * 3 stop.
     */
    protected int state = -1;

    protected SessionState sessionState;
    protected SessionTracker sessionRecorder;
    protected Context context;

    public AbstractSensor(Context context, SessionState sessionState, SessionTracker sessionRecorder) {
        this.context = context;
        this.sessionState = sessionState;
        this.sessionRecorder = sessionRecorder;
    }

    /**
     * Start: az allapot 0 lesz.
     */
    public void start() {
        // The state is set before the callback, so onStateChanged always sees the new value.
        state = 0;
        onStateChanged();
    }

    /**
     * Pause: az allapot 1 lesz.
     */
    public void pause() {
        state = 1;
        onStateChanged();
    }

    /**
     * Resume: az allapot 2 lesz.
     */
    public void resume() {
        state = 2;
        onStateChanged();
    }

    /**
     * Stop: az allapot 3 lesz.
     */
    public void stop() {
        state = 3;
        onStateChanged();
    }

    /**
     * Az aktualis allapot szerint vegrehajtja a szukseges lepeseket.
     */
    protected abstract void onStateChanged();
}
