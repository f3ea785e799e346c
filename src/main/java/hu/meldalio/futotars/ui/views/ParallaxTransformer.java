package hu.meldalio.futotars.ui.views;

import android.support.v4.view.ViewPager;
import android.view.View;

import hdopen.vivicitta.R;

/**
 * Page transformer of the onboarding pager: while a page scrolls, its image, title and description
 * move at different rates against the page, so they seem to lie at different depths.
 */
public class ParallaxTransformer implements ViewPager.PageTransformer {

    /**
     * Rate of each child, as a share of the page width it lags behind the page.
     */
    private static final int[] CHILD_IDS = {R.id.pageImg, R.id.pageTitle, R.id.pageDesc};
    private static final float[] CHILD_RATES = {0.5f, 0.25f, 0.1f};

    @Override
    public void transformPage(View page, float position) {
        int width = page.getWidth();
        // Pages beyond the neighbours are off screen and keep their children in place.
        float offset = (position <= -1 || position >= 1) ? 0 : position * width;
        for (int i = 0; i < CHILD_IDS.length; i++) {
            View child = page.findViewById(CHILD_IDS[i]);
            if (child != null) {
                child.setTranslationX(offset * CHILD_RATES[i]);
            }
        }
    }
}
