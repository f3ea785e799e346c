/*
 * Hides the floating action button when nested content scrolls forward and shows it again when the
 * scroll stops moving forward or reverses. CoordinatorLayout calls the two overridden callbacks,
 * and each passes its arguments straight to a public handle method that holds the logic. The
 * button's own visibility is the only state, read on every scroll event to decide whether to hide
 * or show.
 */
package hu.meldalio.futotars.ui.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Claims every vertical nested scroll so that the later onNestedScroll calls reach this
     * behaviour; other axes are left to the superclass's decision.
     */
    public boolean handleStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                           FloatingActionButton child,
                                           View directTargetChild, View target,
                                           int nestedScrollAxes) {
        // Shows the button at the start of each nested scroll, whatever the axis, so a button
        // hidden by an earlier scroll reappears on a new gesture.
        child.show();
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public void handleNestedScroll(final CoordinatorLayout coordinatorLayout,
                                   final FloatingActionButton child,
                                   View target,
                                   int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A positive dyConsumed means the content moved forward (finger moving up), so a visible
        // button is hidden; zero or negative means no forward movement, so a hidden button is
        // shown.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // Leaves the button INVISIBLE rather than GONE, because CoordinatorLayout
                    // skips GONE children when it dispatches nested scrolls, and the show branch
                    // could then never run.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed <= 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return handleStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
}
