/*
 * Turns workout progress into broadcast intents. One-off events (started, paused, resumed,
 * stopped, km lap, plan part, beep) carry the session state, summary and optional distance or plan
 * laps as extras. Two inner timers run on their own audio-priority HandlerThreads: MinuteTimer
 * rebroadcasts the summary at a fixed interval, and PlanPartTimer sends a beep shortly before a
 * timed plan part ends. broadcastPlanPart records the latest plan lap and arms the beep timer,
 * scheduleMinuteBroadcast starts the minute timer and re-arms the beep from that record, and
 * cancelTimers stops both. Both timers read the SessionState passed to the constructor.
 */
package hu.meldalio.futotars.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class SummaryBroadcaster {
    private Context context;
    private SessionState state;

    private MinuteTimer minuteTimer;
    private PlanPartTimer planTimer;
    /**
     * Latest plan lap from broadcastPlanPart, or null when the plan has no parts;
     * scheduleMinuteBroadcast re-arms the beep timer with it, for example after a resume.
     */
    private SummaryPlan lastPlan;

    public SummaryBroadcaster(Context context, SessionState state) {
        this.context = context;
        this.state = state;

        planTimer = new PlanPartTimer();
    }

    public void broadcastStarted(Summary summary) {
        broadcast(context, "hu.meldalio.futotars.training.started", state, summary, null, null, null);
    }

    public void broadcastPaused(Summary summary) {
        broadcast(context, "hu.meldalio.futotars.training.paused", state, summary, null, null, null);
    }

    public void broadcastResumed(Summary summary) {
        broadcast(context, "hu.meldalio.futotars.training.resumed", state, summary, null, null, null);
    }

    public void broadcastStopped(Summary summary, List<SummaryDistance> distances) {
        broadcast(context, "hu.meldalio.futotars.training.stopped", state, summary, distances, null, null);
    }

    public void broadcastLap(Summary summary) {
        broadcast(context, "hu.meldalio.futotars.training.lap.km", state, summary, null, null, null);
    }

    public void broadcastPlanPart(Summary summary, List<SummaryPlan> laps, List<TrainingPlanPartEntry> parts) {
        // laps must be non-empty. For laps [A, B, C] the current plan is C and nextPlan is B; with
        // a single lap both are the same element.
        SummaryPlan currentPlan = laps.get(laps.size() - 1);
        SummaryPlan nextPlan = laps.size() > 1 ? laps.get(laps.size() - 2) : currentPlan;
        broadcast(context, "hu.meldalio.futotars.training.lap.part", state, summary, null, currentPlan, nextPlan);
        // With no plan parts lastPlan becomes null, so PlanPartTimer.schedule returns without
        // arming a beep.
        lastPlan = parts.size() <= 0 ? null : currentPlan;

        planTimer.schedule(lastPlan);
    }

    /**
     * The timer is built once with the summary from the first call; later calls reuse that timer
     * and its summary object.
     */
    public void scheduleMinuteBroadcast(Summary summary, int seconds) {
        if (minuteTimer == null)
            minuteTimer = new MinuteTimer(summary, "hu.meldalio.futotars.training.lap.minute");

        // start returns early while the timer is running; after cancelTimers it creates a new
        // thread and runs again.
        minuteTimer.start(seconds);
        planTimer.schedule(lastPlan);
    }

    public void cancelTimers() {
        if (minuteTimer != null) minuteTimer.cancel();
        planTimer.cancel();
    }


    public static void broadcastBeep(Context context) {
        AppLogger.logInfo("freq", "event emitter beep");
        final Intent broadcastIntent = new Intent("hu.meldalio.futotars.training.beep");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            broadcastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Null arguments are simply left out of the intent. last_summary_plan is written only together
     * with summary_plan. laps is copied into an ArrayList because putParcelableArrayListExtra
     * accepts only that type.
     */
    public static void broadcast(Context context, String action, SessionState state, Summary summary, List<SummaryDistance> laps, SummaryPlan summaryPlanLap, SummaryPlan nextPlanLap) {
        AppLogger.logInfo("freq", "event emitter summary", action);
        final Intent broadcastIntent = new Intent(action);
        if (state != null) broadcastIntent.putExtra("state", state);
        if (summary != null) broadcastIntent.putExtra("summary", summary);
        if (laps != null) broadcastIntent.putParcelableArrayListExtra("laps", new ArrayList<>(laps));
        if (summaryPlanLap != null) {
            broadcastIntent.putExtra("summary_plan", summaryPlanLap);
            broadcastIntent.putExtra("last_summary_plan", nextPlanLap);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            broadcastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        context.sendBroadcast(broadcastIntent);
        AppLogger.logInfo("BroadcastSummary:  ", action);
    }

    private class MinuteTimer implements Runnable {
        /**
         * Cleared by cancel, so a run that has already been dequeued does nothing and start can
         * start the timer again.
         */
        private boolean running;

        private long intervalMs;
        private long nextRunTime;
        private String eventName;
        private Summary summary;

        private Handler handler;
        private Looper looper;

        public MinuteTimer(Summary summary, String event) {
            this.eventName = event;
            this.intervalMs = 0;
            this.running = false;
            this.summary = summary;
        }

        /**
         * Each start creates a new HandlerThread at THREAD_PRIORITY_AUDIO, because cancel quits
         * the previous looper.
         */
        public void start(int seconds) {
            if (running) return;

            HandlerThread handlerThread = new HandlerThread("SummaryRunnable", Process.THREAD_PRIORITY_AUDIO);
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new Handler(looper);

            // int multiplication before widening to long; 60 seconds gives 60000 ms.
            intervalMs = seconds * 1000;
            // The first delay is computed by AppLogger.alignPadding from the elapsed time and the
            // interval, not a full interval from now.
            scheduleNext(AppLogger.alignPadding(state.getElapsedTime(), intervalMs));
            running = true;
        }

        @Override
        public void run() {
            AppLogger.logInfo("freq", "event emitter run");
            if (running) {
                // Elapsed time and summary are refreshed before the lateness check, so the
                // broadcast carries current values.
                state.updateElapsed();
                summary.refresh();
                // The handler may fire late, so only broadcast when close to the scheduled time
                if (Math.abs(nextRunTime - System.currentTimeMillis()) < 30000L && !state.isCompleted()) {
                    AppLogger.logInfo("freq", "event emitter broadcast start");
                    broadcast(context, eventName, state, summary, null, null, null);
                }

                //Reschedule next start time
                if (intervalMs > 0) {
                    // Adds 100 ms to the computed padding; for example, a padding of 59900 ms
                    // gives a 60000 ms delay. The run reschedules even when the broadcast was
                    // skipped for lateness.
                    long timeout = AppLogger.alignPadding(state.getElapsedTime(), intervalMs) + 100L;
                    scheduleNext(timeout);
                    AppLogger.logInfo("AutoScheduled", timeout, state);
                }
            }
        }

        private void scheduleNext(long timeout) {
            // Wall-clock target that run compares against; a run that fires 45 s late skips its
            // broadcast because the gap is not under 30000 ms.
            nextRunTime = System.currentTimeMillis() + timeout;
            handler.postDelayed(this, timeout);
        }

        /**
         * Removes any pending run and quits the looper, which ends the thread.
         */
        public void cancel() {
            if (running) running = false;
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (looper != null) looper.quit();
        }
    }

    // Beeps shortly before a timed plan part ends
    private class PlanPartTimer implements Runnable {
        private SummaryPlan plan;
        private boolean running;
        /**
         * With tickMs, this sets the fire-time check in run: the beep needs more than 3500 - 1000
         * = 2500 ms remaining.
         */
        private final long leadTimeMs = 3500L;
        private final long tickMs = 1000;

        private Handler handler;
        private Looper looper;

        public PlanPartTimer() {
            this.running = false;
        }

        /**
         * For 60000 ms remaining the delay is 56500 ms, so the timer fires 3.5 s before the part
         * ends.
         */
        private long computeDelay(SummaryPlan plan) {
            return plan.getRemainingTotalTime() - leadTimeMs;
        }

        /**
         * Only one beep is pending at a time, because a running timer is cancelled first. Parts
         * without a duration, finished parts, or delays up to the lead time are skipped: 7000 ms
         * remaining gives a 3500 ms delay and no beep, while 7001 ms gives 3501 ms and a scheduled
         * beep.
         */
        public void schedule(SummaryPlan plan) {
            if (plan == null) return;

            long delay = computeDelay(plan);
            if (running) cancel();
            if (!running) {
                if (!plan.getPlanPart().hasDuration() || plan.isFinished() || delay <= leadTimeMs)
                    return;
                this.plan = plan;
                HandlerThread handlerThread = new HandlerThread("PlanPartRunnable", Process.THREAD_PRIORITY_AUDIO);
                handlerThread.start();
                looper = handlerThread.getLooper();
                handler = new Handler(looper);
                handler.postDelayed(this, delay);
                running = true;
            }
        }

        @Override
        public void run() {
            AppLogger.logInfo("freq", "event emitter run");
            if (running){
                // Suppresses a late beep: if the handler fires with only 2000 ms left the
                // condition fails, and so does a completed session.
                if (plan.getRemainingTotalTime() > leadTimeMs - tickMs && !state.isCompleted()) {
                    AppLogger.logInfo("freq", "event emitter broadcast start");
                    broadcastBeep(context);
                }
                // One-shot: after each run the thread is quit and the plan dropped, and the next
                // schedule call builds a new thread.
                cancel();
            }
        }

        public void cancel() {
            if (running) running = false;
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (looper != null) looper.quit();
            plan = null;
        }
    }

}
