/*
 * Snaps a RecyclerView to the list start rather than its center. findSnapView picks the item to
 * align and tells the listener when that position differs from the last one reported.
 * calculateDistanceToFinalSnap returns how far to scroll so the item's start meets the start
 * padding.
 */
package com.fendavan.sdk.instabot;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps the first visible item to the start of the list and reports when the snapped position
 * changes.
 */
public class StartSnapHelper extends LinearSnapHelper {

    public interface OnSnapListener {
        void onSnap(int oldPosition, int newPosition);
    }

    private final OnSnapListener listener;
    /**
     * Starts at 0, so a first snap to position 0 sends no event.
     */
    private int snappedPosition;

    public StartSnapHelper(OnSnapListener listener) {
        this.listener = listener;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
            // Positive when the item begins after the padding. For example, a decorated start of
            // 40 with padding 16 scrolls 24 forward.
            out[0] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        } else {
            OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
            out[1] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            // Other layout managers fall back to LinearSnapHelper's center snapping.
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int first = manager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            // No visible item means nothing to snap to.
            return null;
        }
        OrientationHelper helper = manager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(manager)
                : OrientationHelper.createVerticalHelper(manager);
        // Example: a first item 200 px long ending 120 px past the start padding shows 120 >= 100
        // and is kept. If it ends 80 px past, the next item is chosen instead.
        View firstView = manager.findViewByPosition(first);
        boolean atEnd = manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1;
        // the first item stays when at least half of it shows (or the list is at its end), else the next one snaps
        View snapView = atEnd || helper.getDecoratedEnd(firstView) - helper.getStartAfterPadding()
                >= helper.getDecoratedMeasurement(firstView) / 2 ? firstView : manager.findViewByPosition(first + 1);
        // findViewByPosition returns null when first + 1 is not laid out. Then there is no snap
        // and no event.
        if (snapView != null) {
            int position = manager.getPosition(snapView);
            if (position != snappedPosition) {
                // The listener gets the old position, then the new one, before the field updates.
                // findSnapView can be called many times, but only a change of position is
                // reported.
                listener.onSnap(snappedPosition, position);
                snappedPosition = position;
            }
        }
        return snapView;
    }
}
