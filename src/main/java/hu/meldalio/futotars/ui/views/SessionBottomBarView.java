/*
 * A bottom bar with two icon-and-label pairs separated by a divider; each setter passes a value to
 * one child view. The second pair and the divider are shown or hidden together.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import hdopen.vivicitta.R;

public class SessionBottomBarView extends LinearLayout {
    AppCompatImageView firstIcon, secondIcon;
    AppCompatTextView firstLabel, secondLabel;
    View divider;

    public SessionBottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.widget_session_bottom_bar, this);
        divider = findViewById(R.id.divider);
        firstIcon = (AppCompatImageView) findViewById(R.id.firstIcon);
        firstLabel = (AppCompatTextView) findViewById(R.id.firstLabel);
        secondIcon = (AppCompatImageView) findViewById(R.id.secondIcon);
        secondLabel = (AppCompatTextView) findViewById(R.id.secondLabel);
    }

    public void setFirstIconResource(int iconResource) {
        firstIcon.setImageResource(iconResource);
    }

    public void setSecondIconResource(int iconResource) {
        secondIcon.setImageResource(iconResource);
    }

    public void setFirstLabelText(String text) {
        firstLabel.setText(text);
    }

    public void setSecondLabelText(String text) {
        secondLabel.setText(text);
    }

    /**
     * The same visibility value is applied to the divider, the second icon and the second label,
     * so the divider never shows without the second pair.
     */
    public void setSecondPartVisibility(int visibility) {
        divider.setVisibility(visibility);
        secondIcon.setVisibility(visibility);
        secondLabel.setVisibility(visibility);
    }
}
