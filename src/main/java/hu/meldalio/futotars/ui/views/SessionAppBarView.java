/*
 * An app bar for a session that switches between an expanded and a collapsed look as a
 * ResizeAnimator drives it. Expanded means the largest text and padding, the GPS widget hidden and
 * a map icon on the FAB. Collapsed means the smallest text and padding, the GPS widget shown and a
 * list icon. The progress callbacks interpolate text size and padding between the two, while a
 * fixed bar keeps its layout and only swaps the FAB icon.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.ui.widget.GPSView;
import hu.meldalio.futotars.util.ResizeAnimator;

public class SessionAppBarView extends RelativeLayout implements ResizeAnimator.ResizeListener {
    AppCompatImageView icon;
    TextView text;
    GPSView gpsView;
    int minTopPadding, maxTopPadding, minBottomPadding, maxBottomPadding;
    float minTextSize, maxTextSize;
    FloatingActionButton mapFab;
    /**
     * When true, the resize callbacks leave text and padding alone, but the end callbacks still
     * switch the FAB icon.
     */
    private boolean fixed;

    public SessionAppBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.widget_session_app_bar, this);
        minTopPadding = getResources().getDimensionPixelOffset(R.dimen.training_appbar_topPadding_min);
        maxTopPadding = getResources().getDimensionPixelOffset(R.dimen.training_appbar_topPadding_max);
        minBottomPadding = getResources().getDimensionPixelOffset(R.dimen.training_appbar_bottomPadding_min);
        maxBottomPadding = getResources().getDimensionPixelOffset(R.dimen.training_appbar_bottomPadding_max);
        minTextSize = getResources().getDimensionPixelSize(R.dimen.training_distance_min);
        maxTextSize = getResources().getDimensionPixelSize(R.dimen.training_distance_max);

        icon = (AppCompatImageView) findViewById(R.id.icon);
        text = (TextView) findViewById(com.fendavan.sdk.R.id.text);
        gpsView = (GPSView) findViewById(R.id.gpsWidget);
        // The bar starts expanded; mapFab is still null here, so its icon is set only by the next
        // show call after setMapFab.
        applyExpandedLayout();
    }

    /**
     * Setting the FAB does not update its icon; the next layout switch or end of an animation
     * does.
     */
    public void setMapFab(FloatingActionButton mapFab) {
        this.mapFab = mapFab;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void showMapIcon() {
        if (this.mapFab != null) {
            mapFab.setImageResource(R.drawable.location);
        }
    }

    public void showListIcon() {
        if (this.mapFab != null) {
            mapFab.setImageResource(R.drawable.view_list);
        }
    }

    public void applyExpandedLayout() {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        setPadding(0, maxTopPadding, 0, maxBottomPadding);
        gpsView.setVisibility(GONE);
        showMapIcon();
    }

    public void applyCollapsedLayout() {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        setPadding(0, minTopPadding, 0, minBottomPadding);
        gpsView.setVisibility(VISIBLE);
        showListIcon();
    }

    public void setIconResource(int iconResource) {
        icon.setImageResource(iconResource);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setSignalStrength(int strength) {
        gpsView.setSignalStrength(strength);
    }

    @Override
    public void onExpandStarted() {
        if (!fixed) {
            // Expansion starts from the collapsed size, and the GPS widget is hidden at once
            // rather than at the end of the expansion.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
            setPadding(0, minTopPadding, 0, minBottomPadding);
            gpsView.setVisibility(GONE);
        }
    }

    @Override
    public void onExpandProgress(float p) {
        if (!fixed) {
            // p runs from 0 to 1; with a minimum of 16 px, a maximum of 32 px and p = 0.25, the
            // text is 16 + 16 * 0.25 = 20 px, and padding deltas are cut down to whole pixels.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize + (maxTextSize - minTextSize) * p);
            setPadding(0,
                    minTopPadding + (int) ((maxTopPadding - minTopPadding) * p),
                    0,
                    minBottomPadding + (int) ((maxBottomPadding - minBottomPadding) * p));
        }
    }

    @Override
    public void onExpandEnded() {
        if (!fixed) {
            applyExpandedLayout();
        }
        showMapIcon();
    }

    @Override
    public void onCollapseStarted() {
        if (!fixed) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            // The GPS widget stays hidden during a collapse and appears only in
            // applyCollapsedLayout when the collapse ends.
            setPadding(0, maxTopPadding, 0, maxBottomPadding);
        }
    }

    @Override
    public void onCollapseProgress(float p) {
        if (!fixed) {
            // This mirrors onExpandProgress from the maximum down; at p = 0.25 with 16 to 32 px,
            // the text is 32 - 4 = 28 px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize - (maxTextSize - minTextSize) * p);
            setPadding(0,
                    maxTopPadding - (int) ((maxTopPadding - minTopPadding) * p),
                    0,
                    maxBottomPadding - (int) ((maxBottomPadding - minBottomPadding) * p));
        }
    }

    @Override
    public void onCollapseEnded() {
        if (!fixed) {
            applyCollapsedLayout();
        }
        showListIcon();
    }
}
