/*
 * Edit field that reports a released back key, caught before the input method handles it, to an
 * optional listener; the fragment uses this to expand its list when the keyboard is dismissed.
 */
package com.fendavan.sdk.instabot.multiselect;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class SearchEditText extends AppCompatEditText {

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    interface OnHideKeyboardListener {
        void onHideKeyboard();
    }
    /**
     * Null until set; without it the back key is simply passed on.
     */
    private OnHideKeyboardListener listener;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // user pressed "back" button
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if(listener != null)
                listener.onHideKeyboard();
        }

        // Passing the event to the superclass keeps the default back handling, such as closing the
        // keyboard.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnHideKeyboardListener(OnHideKeyboardListener listener) {
        this.listener = listener;
    }
}
