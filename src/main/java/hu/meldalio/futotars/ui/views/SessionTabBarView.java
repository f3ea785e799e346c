/*
 * Builds a horizontal bar of equally wide text tabs and keeps one marked as active. A click first
 * restyles the tabs through setActiveTab and only then tells the listener, so the listener sees
 * the new state. Calling setActiveTab from code restyles the tabs without notifying anyone.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.UiHelper;

/**
 * The live session's two tabs: 0 = plan, 1 = map. Shown only when a plan day is followed.
 */
public class SessionTabBarView extends LinearLayout {
    public interface TabListener {
        void onTabSelected(int position);
    }

    /**
     * The array length fixes the tab count, so the titles array in the constructor needs at least
     * this many entries.
     */
    private final AppCompatTextView[] tabs = new AppCompatTextView[2];
    private TabListener listener;

    public SessionTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] titles = {R.string.training_tab_plan, R.string.training_tab_map};
        for (int i = 0; i < tabs.length; i++) {
            // Copied to a final local so each click listener keeps its own index.
            final int position = i;
            tabs[i] = new AppCompatTextView(context);
            tabs[i].setText(titles[i]);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveTab(position);
                    if (listener != null) {
                        listener.onTabSelected(position);
                    }
                }
            });
            // A width of 0 with weight 1 splits the bar's width equally between the tabs.
            addView(tabs[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * A position outside 0..1, such as -1, deselects both tabs and gives both the secondary color.
     */
    public void setActiveTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
            tabs[i].setTextColor(UiHelper.resolveThemeColor(getContext(), i == position ? R.attr.textAccent : R.attr.secondaryText));
        }
    }
}
