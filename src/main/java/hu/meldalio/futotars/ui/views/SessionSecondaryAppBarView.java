/*
 * A secondary session app bar holding a custom icon and four text fields: pace, average pace, pace
 * unit and a custom text. The constructor inflates the layout and finds each view by id, and each
 * setter then writes one value to one of those views without reading any other state.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

public class SessionSecondaryAppBarView extends LinearLayout {
    AppCompatImageView customIcon;
    TextView avgPaceText, customText, paceText, paceUnitText;

    public SessionSecondaryAppBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.widget_session_secondary_app_bar, this);
        paceText = (TextView) findViewById(R.id.paceTV);
        avgPaceText = (TextView) findViewById(R.id.avgPaceTV);
        customText = (TextView) findViewById(R.id.customTV);
        customIcon = (AppCompatImageView) findViewById(R.id.customIV);
        paceUnitText = (TextView) findViewById(R.id.paceUnitTV);
    }

    public void setCustomIconResource(int iconResource) {
        customIcon.setImageResource(iconResource);
    }

    public void setCustomText(String text) {
        customText.setText(text);
    }

    public void setPaceText(String text) {
        paceText.setText(text);
    }

    public void setAvgPaceText(String text) {
        avgPaceText.setText(text);
    }

    public void setPaceUnitText(String text) {
        paceUnitText.setText(text);
    }
}
