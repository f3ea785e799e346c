/*
 * A vertical, centred, clickable LinearLayout that holds an icon view and a text view. The
 * constructor fills both from the layout attributes when they name resources. setControlIcon and
 * setControlText swap them later.
 */
package hu.meldalio.futotars.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A large control button: an icon above a label. The initial icon and label come from the
 * layout's android:src and android:text.
 */
public class MainControlView extends LinearLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final AppCompatImageView iconView;
    private final AppCompatTextView textView;

    public MainControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        iconView = new AppCompatImageView(context);
        textView = new AppCompatTextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(iconView);
        addView(textView);
        // Only resource references are read. A literal android:text string or a missing attribute
        // gives 0, which leaves that child empty.
        int icon = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        int text = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
        // A value of 0 means no resource was given, so the child is left untouched.
        if (icon != 0) {
            setControlIcon(icon);
        }
        if (text != 0) {
            setControlText(text);
        }
    }

    public void setControlIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    public void setControlText(int stringRes) {
        textView.setText(stringRes);
    }
}
