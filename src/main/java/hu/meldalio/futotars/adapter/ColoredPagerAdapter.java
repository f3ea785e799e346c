package hu.meldalio.futotars.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * PagerAdapter class that is able to yield the page color.
 * This adapter is to give indicators about page colors
 * to the {@link ViewPager} it is associated with.
 */
public abstract class ColoredPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Gets the page color.
     *
     * @return Color attribute id.
     */
    public abstract int getColor();

    /**
     * Gets the dark variant of the page color.
     *
     * @return Color attribute id.
     */
    public abstract int getDarkColor();
}
