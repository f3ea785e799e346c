/*
 * A ViewPager that scrolls the registered horizontal scroll views in step with paging, as a
 * parallax effect. On each page-scroll event it turns the pager's position into a fraction of the
 * total paging range. Each registered view gets a growing share of that fraction and scrolls by
 * that share of its own overflow.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class ParallaxViewPager extends ViewPager {

    private List<HorizontalScrollView> parallaxViews;

    public ParallaxViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ParallaxViewPager(final Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        parallaxViews = new ArrayList<HorizontalScrollView>();
    }

    /**
     * Views are applied in the order they are added, so later views move further for the same page
     * offset.
     */
    public void addParallaxView(HorizontalScrollView horizontalScrollView) {
        parallaxViews.add(horizontalScrollView);
    }


    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        int width = getWidth();
        // The range is (pages - 1) * width; for example, 3 pages of width 1000 give 2000.
        int offSetBetweenPages = (getAdapter().getCount() - 1) * width;
        // Position 1 with 500 px of offset gives (500 + 1000) / 2000 = 0.75 of the range.
        double offsetPercentage = (positionOffsetPixels + (position * width)) / (double) offSetBetweenPages;
        offsetPercentage = offsetPercentage / parallaxViews.size();
        // each further view scrolls by a larger share
        double startingPoint = 1;
        for (HorizontalScrollView horizontalScrollView : parallaxViews) {
            // With n views, view k gets fraction * k / n; for 0.75 and two views, the first gets
            // 0.375 and the second 0.75, so only the last one reaches its end on the last page.
            applyParallax(horizontalScrollView, offsetPercentage * startingPoint);
            startingPoint++;
        }
    }

    private void applyParallax(HorizontalScrollView horizontalScrollView, double offSetPercentage) {
        int width = horizontalScrollView.getWidth();
        int childWidth = horizontalScrollView.getChildAt(0).getWidth();
        // The overflow is the child's width minus the visible width; for a 1600 px child in a 1000
        // px view at 0.375, the view scrolls to 225 px.
        int scrollDistance = (int) ((childWidth - width) * offSetPercentage);
        horizontalScrollView.scrollTo(scrollDistance, 0);
    }
}
