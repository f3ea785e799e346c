/*
 * Forwards the app's training broadcasts to BackgroundService. register builds a filter for eight
 * actions and registers the receiver through AppLogger. onReceive copies the action and any extras
 * into a service intent.
 */
package hu.meldalio.futotars.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.services.BackgroundService;

/**
 * Receives training intents and forwards them to the background service, which plays the audio.
 */
public class AudioReceiver extends BroadcastReceiver {
    /**
     * Registers the receiver.
     * @param ctx the context to register to
     * @return the hooked receiver
     */
    public static BroadcastReceiver register(Context ctx) {
        BroadcastReceiver receiver = new AudioReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("hu.meldalio.futotars.training.lap.minute");
        filter.addAction("hu.meldalio.futotars.training.lap.km");
        filter.addAction("hu.meldalio.futotars.training.lap.part");
        filter.addAction("hu.meldalio.futotars.training.started");
        filter.addAction("hu.meldalio.futotars.training.paused");
        filter.addAction("hu.meldalio.futotars.training.resumed");
        filter.addAction("hu.meldalio.futotars.training.stopped");
        filter.addAction("hu.meldalio.futotars.training.beep");
        // The returned instance is the one registered, so it is the one to unregister.
        AppLogger.registerAppReceiver(ctx, receiver, filter);

        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo("Intent received: " + intent.getAction());
        Intent bgAudio = new Intent(context, BackgroundService.class);
        // Extras are copied only when the broadcast carried some.
        if (intent.getExtras() != null) {
            bgAudio.putExtras(intent.getExtras());
        }
        // The action is kept so the service can tell which event arrived.
        bgAudio.setAction(intent.getAction());
        context.startService(bgAudio);
    }

    @Override
    protected void finalize() throws Throwable {
        // Logs when the receiver is collected.
        AppLogger.logInfo("Audio is about to be garbage collected");
        super.finalize();
    }
}
