/*
 * Speaks announcements by playing short raw audio clips one after another through a single
 * MediaPlayer. Each queue method gets a list of clip resource IDs from PhraseProvider, adds them
 * as (clip, requestId) pairs and starts playback only when no request is in progress. playNext
 * then takes one pair at a time, and the completion and error callbacks call it again so the chain
 * continues. The listener hears about a request when its clips run out, when a different request
 * takes over, or when stop cancels it. State changes are guarded by a lock on the class object,
 * which every instance shares.
 */
package hu.meldalio.futotars.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.util.Pair;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.util.AppLogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Announcement player that can play short phrases in sequence.
 */
public class AnnouncementPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final Object LOCK = new Object();
    /**
     * Applied to both channels before each clip; a non-null constructor argument replaces the
     * default of 1.
     */
    float volume = 1;
    /**
     * Request whose clips are playing; 0 means no request is in progress, which startIfIdle uses
     * to decide whether to begin playback.
     */
    int currentRequestId = 0;
    private Context context;
    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;
    /**
     * Each pair holds a raw clip resource ID first and its request ID second, in play order.
     */
    private ConcurrentLinkedQueue<Pair<Integer, Integer>> queue;

    /**
     * True while a clip is loaded or playing; playNext returns at once while it is set, so a
     * second caller cannot start a clip over the current one.
     */
    private boolean playing;

    public AnnouncementPlayer(Context context, Float volume) {
        this.context = context;
        this.mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        queue = new ConcurrentLinkedQueue<>();
        if (volume != null) {
            this.volume = volume;
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * The pending clips are dropped first so the completion chain has nothing left to continue
     * with; then the player halts and the interrupted request is reported finished before the
     * player goes idle.
     */
    public void stop() {
        queue.clear();
        try {
            if(mediaPlayer != null) {
                synchronized (AnnouncementPlayer.class) {
                    if(mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                }
            }
        } catch (IllegalStateException | NullPointerException ex) {
            AppLogger.logException(ex);
        }
        synchronized (AnnouncementPlayer.class) {
            if (currentRequestId != 0 && listener != null) {
                listener.onRequestFinished(currentRequestId);
            }
            currentRequestId = 0;
            playing = false;
        }
    }

    /**
     * Afterwards the player, queue and context are null; playNext checks the queue for null, so a
     * late callback returns without playing.
     */
    public void release() {
        synchronized (AnnouncementPlayer.class) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.queue = null;
        this.context = null;
    }

    /**
     * Returns true if the phrase is not empty.
     */
    private boolean enqueue(List<Integer> phrase, int requestId) {
        // An empty phrase has nothing to play, so the request is reported finished right away and
        // the caller does not start playback.
        if (phrase.size() == 0) {
            if (listener != null) {
                listener.onRequestFinished(requestId);
            }
            return false;
        }
        for (Integer res : phrase) {
            queue.add(new Pair<>(res, requestId));
        }
        return true;
    }

    /**
     * Example with the Hungarian provider: queueNumber(7, 25) queues two clips tagged 7; after the
     * second one completes the queue is empty and onRequestFinished(7) fires.
     */
    public void queueNumber(int requestId, int number) {
        if (enqueue(PhraseProvider.getInstance().numberPhrase(number), requestId)) {
            startIfIdle();
        }
    }

    public void queueGoodRun(int requestId) {
        if (enqueue(PhraseProvider.getInstance().getGoodRunPhrase(), requestId)) {
            startIfIdle();
        }
    }

    public void queuePrepare(int requestId) {
        if (enqueue(PhraseProvider.getInstance().getPreparePhrase(), requestId)) {
            startIfIdle();
        }
    }

    public void queueSummary(int requestId, int type, long time, float distance,
                             float currentPace, float averagePace) {
        if (enqueue(PhraseProvider.getInstance().getSummaryPhrase(type, time, distance, currentPace, averagePace), requestId)) {
            startIfIdle();
        }
    }

    public void queueStep(int requestId, int type, TrainingPlanUnit current, TrainingPlanUnit next) {
        if (enqueue(PhraseProvider.getInstance().getStepPhrase(type, current, next), requestId)) {
            startIfIdle();
        }
    }

    public void queueFeedback(int requestId, int type, float distance) {
        if (enqueue(PhraseProvider.getInstance().getFeedbackPhrase(type, distance), requestId)) {
            startIfIdle();
        }
    }

    public void queueBeep(int requestId) {
        if (enqueue(PhraseProvider.getInstance().getBeepPhrase(), requestId)) {
            startIfIdle();
        }
    }

    /**
     * Playback only starts from idle; clips queued while a request runs are picked up by the
     * completion chain.
     */
    private void startIfIdle() {
        if (currentRequestId == 0) {
            playNext();
        }
    }

    /**
     * Start playing the next audio. Called when a track finishes playing.
     */
    private void playNext() {
        // we need to prevent interference between subsequent call of this method
        // (from another thread raised by onCompletion/onError)

        synchronized (AnnouncementPlayer.class) {
            if (isPlaying() || queue == null) { // this means this method already run in another thread
                return;
            }
            if (queue.size() > 0) {
                playing = true;
                Pair audioId = queue.poll();
                // A change of request ID means the previous request's clips are done, so requests
                // played back to back are each reported once.
                if (currentRequestId != 0 && (Integer) audioId.second != currentRequestId) {
                    if (listener != null) {
                        listener.onRequestFinished(currentRequestId);
                    }
                }
                currentRequestId = (Integer) audioId.second;
                int audioResId = (Integer) audioId.first;
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setVolume(volume, volume);
                    // The clip is addressed as a raw resource of this app by package name and
                    // resource ID.
                    mediaPlayer.setDataSource(context, Uri.parse(
                            "android.resource://" + context.getPackageName() + "/" + audioResId));
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException ex) {
                    // A clip that cannot be loaded is skipped; clearing the flag lets the
                    // recursive call pass its guard and try the next pair.
                    playing = false;
                    AppLogger.logException(ex);
                    playNext();
                }
            } else {
                // Once the queue is exhausted the last request is finished and the player goes
                // idle, so the next queue call starts playback again.
                if (listener != null) {
                    listener.onRequestFinished(currentRequestId);
                }
                currentRequestId = 0;
                playing = false;
            }
        }
    }

    private boolean isPlaying() {
        return playing;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        playNext();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playing = false;
        playNext();
        // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Interface for a listener that can be attached to an AnnouncementPlayer to get notified
     * when all audio phrases belonging a certain request finished playing.
     */
    public interface PlaybackListener {
        /**
         * Called when all phrases requested with this requestId finished playing
         * @param requestId Request identifier specified when the request was enqueued
         */
        void onRequestFinished(int requestId);
    }
}
