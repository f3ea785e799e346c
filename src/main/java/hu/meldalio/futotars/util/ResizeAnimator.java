/*
 * Animates a view's height between a collapsed target and its full height, tracks whether the view
 * is expanded, and reports progress, start and end to a listener. resize shrinks the view and
 * records its measured full height. animateCollapse grows it back using that recorded height, so
 * resize has to run first. animateHeight chooses between them from the expanded flag. A
 * running-animation counter makes any call that arrives during an animation return without doing
 * anything.
 */
package hu.meldalio.futotars.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.concurrent.atomic.AtomicInteger;

// Animation support
public class ResizeAnimator {
    /**
     * Changed only by the end callbacks and the instant resize, not when an animation starts.
     */
    private boolean expanded = true;
    /**
     * Measured height saved by the last resize call; animateCollapse uses it for its grow target
     * and its duration. It stays 0 until resize runs.
     */
    private int fullHeight;

    // Number of running animations
    private AtomicInteger runningAnimations = new AtomicInteger();

    // Animation listener interface
    public interface ResizeListener {
        void onExpandProgress(float progress);
        void onCollapseProgress(float progress);

        void onExpandStarted();
        void onExpandEnded();
        void onCollapseStarted();
        void onCollapseEnded();
    }
    /**
     * Called on every frame and at each start and end without a null check, so it must be
     * non-null.
     */
    ResizeListener listener;

    public ResizeAnimator(boolean initialExpanded, ResizeListener listener) {
        this.expanded = initialExpanded;
        this.listener = listener;
    }

    /**
     * Kinyitott állapotban összecsukja, egyébként kinyitja a nézetet
     *
     * @param view The view.
     * @param fullHeight The target height, or the delta to animate over.
     */
    public void animateHeight(View view, int fullHeight) {
        // An expanded view shrinks to fullHeight, used here as a target height; a collapsed view
        // grows, with the same value taken as a delta.
        if (expanded)
            resize(view, fullHeight, true);
        else
            animateCollapse(view, fullHeight);
    }

    /**
     * * Expand animation
     *
     * @param view The view.
     * @param delta The delta to animate over.
     */
    public void animateCollapse(final View view, final int delta) {
        if (runningAnimations.get() > 0) {
            // Running an animation
            return;
        }

        // Growth amount: for example, a saved full height of 600 px and a delta of 200 give 400
        // px.
        final int fullHeight = this.fullHeight - delta;
        final int startHeight = view.getMeasuredHeight();

        // Resize the view having the explicit fixe measured size
        view.getLayoutParams().height = startHeight;

        // Each frame adds growth times progress to the starting height: start 200, growth 400 and
        // progress 0.5 give 400 px. The last frame switches to WRAP_CONTENT so the view settles at
        // its natural size.
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Final resize wrap content
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : startHeight + (int)(fullHeight * interpolatedTime);
                view.requestLayout();

                listener.onExpandProgress(interpolatedTime);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The counter rises only when the animation actually starts, and falls only after
                // the listener has been told it ended.
                runningAnimations.incrementAndGet();
                listener.onExpandStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expanded = true;
                listener.onExpandEnded();
                runningAnimations.decrementAndGet();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Arbitary speed, 1dp/ms
        a.setDuration((int)(this.fullHeight / view.getContext().getResources().getDisplayMetrics().density));
        // The duration set above is the saved full height in dp, taken as milliseconds: 600 px at
        // density 2 runs for 300 ms.
        view.startAnimation(a);

    }

    /**
     * View collapse animation
     * @param view The view.
     * @param targetHeight The height to collapse to.
     */
    public void resize(final View view, int targetHeight, boolean animated) {
        if (runningAnimations.get() > 0) {
            // Running an animation
            return;
        }

        // The current measured height is the starting point. It is also saved as the full height
        // that animateCollapse later returns to.
        final int fullHeight = view.getMeasuredHeight();
        final int targetHeightFinal = targetHeight;

        // Save full size
        this.fullHeight = fullHeight;

        // Example: a measured height of 600 and a target of 200 give a delta of 400, so halfway
        // through the view is 400 px tall.
        final int heightDelta = fullHeight - targetHeight;
        // Without animation the listener still gets the collapse start and end calls,
        // synchronously, and the counter goes up and back down around the change.
        if (!animated) {
            // Instant resize
            runningAnimations.incrementAndGet();
            listener.onCollapseStarted();

            // Resize the view
            view.getLayoutParams().height = targetHeightFinal;
            view.requestLayout();

            expanded = false;
            listener.onCollapseEnded();
            runningAnimations.decrementAndGet();

            return;
        }

        // The last frame sets the exact target, so the int cast in earlier frames leaves no
        // leftover pixels.
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Final resize to target height
                view.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeightFinal
                        : fullHeight - (int)(heightDelta * interpolatedTime);
                view.requestLayout();

                listener.onCollapseProgress(interpolatedTime);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                runningAnimations.incrementAndGet();
                listener.onCollapseStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Marks the view collapsed, so the next animateHeight call expands it.
                expanded = false;
                listener.onCollapseEnded();
                runningAnimations.decrementAndGet();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // 1 dp/ms
        a.setDuration((int)(heightDelta / view.getContext().getResources().getDisplayMetrics().density));
        // The duration is the delta in dp, taken as milliseconds: 400 px at density 2 gives 200
        // ms.
        view.startAnimation(a);
    }

}
