/*
 * A bar with a pause/continue control and a stop control that reports taps to a ControlListener.
 * The stop button's visibility is the only state: it is visible after setPlaying(true) and gone
 * after setPlaying(false). The fader and the main control's icon and text follow that state. A tap
 * on the main control flips the state and then calls onPlay or onPause to match.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.ui.widget.MainControlView;

public class SessionControlBarView extends LinearLayout {
    View fader, stopButton;
    MainControlView pauseContinueButton;
    ControlListener listener;

    public SessionControlBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = View.inflate(context, R.layout.widget_session_control_bar, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later a Z of 100 raises the bar above its siblings; older versions
            // skip the call.
            setZ(100);
        }

        fader = view.findViewById(R.id.fader);
        stopButton = findViewById(R.id.stopControl);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before the first tap, because it is called without a
                // null check.
                listener.onStop();
            }
        });
        pauseContinueButton = (MainControlView) findViewById(R.id.pauseContinueControl);
        pauseContinueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A gone stop button means the state is currently false, so the tap moves it to
                // true and the listener receives onPlay.
                boolean playing = stopButton.getVisibility() == GONE;
                setPlaying(playing);
                if (playing) {
                    listener.onPlay();
                } else {
                    listener.onPause();
                }
            }
        });
    }

    public void setPlaying(boolean playing) {
        boolean wasPlaying = stopButton.getVisibility() == VISIBLE;
        // Calls that match the current state change nothing.
        if (wasPlaying != playing) {
            stopButton.setVisibility(playing ? VISIBLE : GONE);
            fader.setVisibility(playing ? VISIBLE : GONE);
            // The true state shows the play arrow with the continue text, and the false state
            // shows the pause icon with the pause text.
            pauseContinueButton.setControlIcon(playing ? R.drawable.play_arrow : R.drawable.pause);
            pauseContinueButton.setControlText(playing ? R.string.action_continue : R.string.action_pause);
        }
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public interface ControlListener {
        void onStop();

        void onPlay();

        void onPause();
    }
}
