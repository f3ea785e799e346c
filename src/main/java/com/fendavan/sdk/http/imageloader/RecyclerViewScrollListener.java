/*
 * Records which adapter positions a RecyclerView with a LinearLayoutManager is showing, so loaders
 * can ask whether a position is on screen or near it.
 */
package com.fendavan.sdk.http.imageloader;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * All three start at -1, so before the first onScrolled call isVisible accepts positions -1
     * through 3 (-1 + -1 + 5).
     */
    private int lastFirstVisible = -1;
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // Distance between the first and last visible positions, e.g. first 10 and last 14 give 4.
        int visibleCount = Math.abs(firstVisible - layoutManager.findLastVisibleItemPosition());

        int itemCount = recyclerView.getAdapter().getItemCount();

        if (firstVisible != lastFirstVisible || visibleCount != lastVisibleCount || itemCount != lastItemCount) {
            lastFirstVisible = firstVisible;
            lastVisibleCount = visibleCount;
            lastItemCount = itemCount;
        }
    }

    public boolean isVisible(int position) {
        // Accepts the visible range plus five positions past it: first 10 with count 4 accepts 10
        // through 19.
        return position >= lastFirstVisible && position <= lastFirstVisible + lastVisibleCount + 5;
    }

}
