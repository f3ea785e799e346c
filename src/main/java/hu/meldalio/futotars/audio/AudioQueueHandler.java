package hu.meldalio.futotars.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotarsbackend.model.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schedules announcements on the audio queue. The scheduled sounds are only played while
 * the audio focus is held.
 */
public class AudioQueueHandler extends Handler {
    // the queue can be called from different threads
    // both object playerLock and queueLock has to be synchronized to avoid races
    private static final Object queueLock = new Object();
    /**
     * Static, so the locks are shared by every handler instance.
     */
    private static final Object playerLock = new Object();
    // a hashmap from requestId->delay, for any enqueued request
    private final HashMap<Integer, Integer> pendingCallbacks = new HashMap<>();
    // audio specific members
    private Context context;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AnnouncementPlayer player;

    private UserSettings userSettings;
    private AnnouncementTracker policy;
    private boolean hasAudioFocus;
    private Listener callback;
    /**
     * Restored on the music stream when the player is released, if it has been set.
     */
    private Integer savedStreamVolume;

    public AudioQueueHandler(Context context, Looper looper, Listener callback) {
        this(context, looper);
        this.callback = callback;
    }

    public AudioQueueHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
        policy = new AnnouncementTracker(this.context);
    }

    /**
     * Sets the user settings. This is required for playing any sounds.
     * @param userSettings the settings to use
     */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Creates the player and, unless sounds are off, requests the audio focus.
     */
    private void initPlayer() {
        synchronized (playerLock) {
            if (player == null) {
                // The stored volume is a percentage, so 75 becomes 0.75f. A null volume leaves the
                // player at its default.
                Float volume = ((userSettings != null) && userSettings.getAnnouncementVolume() != null) ?
                        ((float) userSettings.getAnnouncementVolume() / 100) : null;
                player = new AnnouncementPlayer(context, volume);
            }

            // Focus is requested once per player lifetime, only when sounds are on. releasePlayer
            // clears audioManager so that the next initPlayer asks again.
            if (audioManager == null && userSettings != null && !userSettings.getSoundsOff()) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // stops playing when another app takes the audio focus
                focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                hasAudioFocus = true;
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                hasAudioFocus = false;
                                stopPlayer();
                                break;
                        }
                    }
                };

                // try setting up player with audio focus, but only move forward if the focus was granted
                hasAudioFocus = ((userSettings != null) && Settings.AudioPlaybackWhenDuckingEnumEnum.TURNDOWN.equals(userSettings.getAudioPlaybackWhenDuckingEnum())) ?
                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED :
                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }
    }

    /**
     * Releases the player and abandons the audio focus.
     */
    private void releasePlayer() {
        synchronized (playerLock) {
            if (player != null) {
                player.release();
            }
            if (audioManager != null) {
                // The saved volume is restored before the focus is abandoned.
                if (savedStreamVolume != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
                }
                audioManager.abandonAudioFocus(focusListener);
            }
            // Everything is cleared so the next request rebuilds the player and asks for focus
            // again.
            player = null;
            audioManager = null;
            focusListener = null;
        }
    }

    /**
     * Not under playerLock, because it is also called from the focus listener.
     */
    private void stopPlayer() {
        AnnouncementPlayer current = player;
        if (current!=null)
            current.stop();
    }

    /**
     * Clears the audio queue.
     */
    public void cancelAll() {
        stopPlayer();
        // Reports every pending id as done and may release the player. Posted runnables are
        // removed afterwards.
        removePending((Integer)null);
        removeCallbacksAndMessages(null);
    }

    /**
     * Announces the current training session's state.
     * @param state the current state of the session
     * @param summary the current summary
     */
    public void announceSession(String source, final SessionState state, final Summary summary, final int requestId) {
        // When the policy declines, nothing is queued and no pending id is added.
        if (policy.shouldAnnounce(source, userSettings, state, summary)) {
            postCallback(requestId, new Runnable() {
                @Override
                public void run() {
                    initPlayer();
                    synchronized (playerLock) {
                        // A request that cannot play is dropped at once, so the queue can still
                        // drain and release the player.
                        if (canPlay()) {
                            // The new listener replaces the previous one. Each finished request
                            // removes its own id.
                            player.setListener(new AnnouncementPlayer.PlaybackListener() {
                                @Override
                                public void onRequestFinished(int msgId) {
                                    removePending(msgId);
                                }
                            });
                            player.queueSummary(requestId, state.getSportId(), state.getTotalTime(), summary.getDistance(), 0.0F, summary.getAvgSpeed());
                        } else {
                            removePending(requestId);
                        }
                    }
                }
            }, 0);
        }
    }

    /**
     * Announces a plan part.
     * @param state the current session state
     * @param summary the current summary
     * @param startUnit the unit to announce
     * @param endUnit the following unit
     */
    public void announcePlanPart(final SessionState state, final Summary summary, final TrainingPlanUnit startUnit, final TrainingPlanUnit endUnit, final int requestId) {
        postCallback(requestId, new Runnable() {
            @Override
            public void run() {
                initPlayer();
                synchronized (playerLock) {
                    if (canPlay() && startUnit != null) {
                        player.setListener(new AnnouncementPlayer.PlaybackListener() {
                            @Override
                            public void onRequestFinished(int msgId) {
                                removePending(msgId);
                            }
                        });
                        player.queueStep(requestId, state.getSportId(), startUnit, endUnit);
                    } else {
                        removePending(requestId);
                    }
                }
            }
        }, 0);
    }

    /**
     * Announces a summary of a session.
     * @param state the current session state
     * @param summary the current summary
     */
    public void announceSummary(SessionState state, Summary summary, final int requestId) {
        // A summary discards anything queued before it.
        cancelAll();
        final SessionState finalState = state;
        final Summary finalSummary = summary;

        postCallback(requestId, new Runnable() {
            @Override
            public void run() {
                initPlayer();
                synchronized (playerLock) {
                    if (canPlay()) {
                        player.setListener(new AnnouncementPlayer.PlaybackListener() {
                            @Override
                            public void onRequestFinished(int msgId) {
                                removePending(msgId);
                            }
                        });
                        player.queueFeedback(requestId, finalState.getSportId(), finalSummary.getDistance());
                    } else {
                        removePending(requestId);
                    }
                }
            }
        }, 0);
    }

    /**
     * Announces a beep for every minute.
     * @param requestId id of the pending request
     */
    public void announceMinute(final int requestId) {
        // A minute beep also discards everything queued before it.
        cancelAll();

        postCallback(requestId, new Runnable() {
            @Override
            public void run() {
                initPlayer();
                synchronized (playerLock) {
                    if (canPlay()) {
                        player.setListener(new AnnouncementPlayer.PlaybackListener() {
                            @Override
                            public void onRequestFinished(int msgId) {
                                removePending(msgId);
                            }
                        });
                        player.queueBeep(requestId);
                    } else {
                        removePending(requestId);
                    }
                }
            }
        }, 0);
    }

    /**
     * Announces an upcoming lap by counting down numbers.
     * @param kind   the type of event (triggers the UI to change)
     * @param requestId id of the pending request
     */
    public void announceLap(final int kind, final int requestId) {
        // Null when there are no settings or sounds are off. In that case nothing is queued and
        // onTick(0) is sent directly.
        final Integer startValue = // countdown start from the user's settings, null when sounds are off
                ((userSettings != null) && !userSettings.getSoundsOff()) ? userSettings.getCountdownSeconds() : null;

        if (startValue != null) {
            cancelAll();

            final Integer countdownStart = startValue;
            postCallback(requestId, new Runnable() {
                @Override
                public void run() {
                    initPlayer();
                    synchronized (playerLock) {
                        // For kind 1, the prepare cue plays first and the countdown starts when it
                        // finishes. Other kinds, or no playback, go straight to the countdown.
                        if (canPlay() && (kind == 1)) {
                            player.setListener(new AnnouncementPlayer.PlaybackListener() {
                                @Override
                                public void onRequestFinished(int msgId) {
                                    scheduleCountdown(0, countdownStart, requestId, kind);
                                }
                            });
                            if (callback != null) {
                                callback.onStopped();
                            }
                            player.queuePrepare(requestId);
                        } else {
                            scheduleCountdown(0, countdownStart, requestId, kind);
                        }
                    }
                }
            }, 0);

        } else {
            if (callback != null) {
                callback.onTick(0);// when there's no audio or freq then send a direct 0
            }
        }
    }

    /**
     * Schedules the next countdown step. Above 10 only every fifth number is played.
     * @param prevTime the previous occurence of the call
     * @param remaining the remaining counts
     * @param requestId the id of the request
     * @param kind the kind of the lap
     */
    private void scheduleCountdown(final long prevTime, final int remaining, final int requestId, final int kind) {
        long now = System.currentTimeMillis();
        // Aims one second after the previous run. If the previous run was at 10000 ms and now is
        // 10300 ms, the delay is 700. Playback longer than a second gives a negative delay, which
        // posts immediately.
        final int delay = (prevTime != 0) ? (int)(prevTime - now) + 1000 : 0;

        postCallback(requestId, new Runnable() {
            @Override
            public void run() {
                initPlayer();
                synchronized (playerLock) {
                    final long actualRun = System.currentTimeMillis();

                    // Above 10, only multiples of five are spoken. A start of 20 speaks 20, 15,
                    // then 10 down to 1. Silent steps still tick and still wait about a second.
                    if (canPlay() && ((remaining > 10 && (remaining % 5) == 0) || (remaining <= 10))) {
                        player.setListener(new AnnouncementPlayer.PlaybackListener() {
                            @Override
                            public void onRequestFinished(int msgId) {
                                if (remaining == 0) {
                                    removePending(msgId);
                                } else {
                                    scheduleCountdown(actualRun, remaining - 1, requestId, kind);
                                }
                            }
                        });
                        AppLogger.logInfo("Play:", remaining, ",delay:", delay, ",secDelay:", 1, ",prev:", prevTime, ",run:", actualRun);
                        notifyTick(remaining);
                        // At zero, kind 1 plays the closing cue. Its listener then clears the
                        // pending id.
                        if (remaining == 0) {
                            if (kind == 1) {
                                player.queueGoodRun(requestId);
                            } else {
                                removePending(requestId);
                            }
                        } else {
                            player.queueNumber(requestId, remaining);
                        }
                    } else {
                        notifyTick(remaining);
                        if (remaining == 0) {
                            removePending(requestId);
                        } else {
                            // A silent step schedules the next number one second after this run.
                            scheduleCountdown(actualRun, remaining - 1, requestId, kind);
                        }
                    }
                }
            }
        }, delay);
    }

    private void notifyTick(int remaining) {
        if (callback != null) {
            callback.onTick(remaining);
        }
    }

    private void postCallback(int requestId, Runnable callback, int delay) {
        synchronized (queueLock) { // called concurrently from ui/bg thread as well
            // put overwrites an existing id. A whole countdown reuses one requestId, so it
            // occupies a single entry.
            pendingCallbacks.put(requestId, delay);
            if (delay > 0) {
                this.postDelayed(callback, delay);
            } else {
                this.post(callback);
            }
        }
    }

    /**
     * Removes the completed callback from the map
     * @param requestId the id of the pending request
     */
    private void removePending(Integer requestId) {
        // Ids are collected under the lock, but listeners are called after it is released.
        List<Integer> items = new ArrayList<>();
        // called concurrently from ui/bg thread and as a callback when done
        boolean empty;
        synchronized (queueLock) {
            if (requestId == null) {
                for (Map.Entry<Integer, Integer> entry : pendingCallbacks.entrySet()) {
                    if (callback != null) {
                        items.add(entry.getKey());
                    }
                }
                pendingCallbacks.clear();
            } else {
                if (callback != null) {
                    items.add(requestId);
                }
                pendingCallbacks.remove(requestId);
            }
            empty = pendingCallbacks.size() == 0;
        }

        for (int item : items) {
            callback.onItemDone(item);
        }

        // When nothing is pending, the listener is told and the player and audio focus are
        // released.
        if (empty) {
            if (callback != null) {
                callback.onQueueEmpty();
            }
            releasePlayer();
        }
    }

    public boolean hasPendingCallbacks() {
        synchronized (queueLock) {
            return pendingCallbacks.size() > 0;
        }
    }

    private boolean canPlay() {
        // Missing settings count as sounds on. Playback also needs a player and the audio focus.
        return ((userSettings == null) || !userSettings.getSoundsOff()) && (player != null) && hasAudioFocus;
    }

    public interface Listener {
        public void onQueueEmpty();

        public void onItemDone(int requestId);

        public void onStopped();

        /**
         * Also called with 0 when the countdown is skipped.
         */
        public void onTick(int secondsRemaining);
    }
}
