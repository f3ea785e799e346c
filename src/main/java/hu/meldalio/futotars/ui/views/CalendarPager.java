/*
 * A ViewPager whose height is that of its tallest page, measured once and then fixed. On the first
 * measure with children, each child is measured at the pager's width with unlimited height; the
 * largest height becomes an EXACTLY spec that is kept and reused on every later pass.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CalendarPager extends ViewPager {

    /**
     * Zero means nothing has been cached yet; once set, pages added or resized later no longer
     * change the pager's height.
     */
    private int fixedHeightSpec;

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarPager(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height of the tallest child is measured once and reused afterwards
        if (fixedHeightSpec == 0) {
            int i;
            int maxHeight = 0;
            int h;
            for (i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                // An UNSPECIFIED height lets each page report its natural height instead of being
                // clipped to the pager's current height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                h = child.getMeasuredHeight();
                if (h > maxHeight) maxHeight = h;
            }
            h = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            // The spec is cached only when at least one child was measured, so a pager measured
            // while still empty tries again on the next pass.
            if (i > 0) fixedHeightSpec = h;
            super.onMeasure(widthMeasureSpec, h);
        } else {
            super.onMeasure(widthMeasureSpec, fixedHeightSpec);
        }
    }
}
