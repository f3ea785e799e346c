/*
 * Supplies the three pages of the second onboarding set, built once per position from the title
 * and description arrays and kept in pageViews. Index 1 and index 2 inflate their own layouts,
 * while index 0 uses the shared layout with its image and size params taken from the arrays.
 * Selecting index 2 swings its pageImg with a newly built rotation, and getColor and getDarkColor
 * return this set's theme color attributes.
 */
package hu.meldalio.futotars.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

/**
 * PagerAdapter providing the B set of onboarding pages.
 */
public class OnboardingPageAdapterB extends ColoredPagerAdapter {
    /**
     * One built page per position; its length sets the page count, so each resource array must
     * hold three entries in page order.
     */
    private final View[] pageViews = new View[3];

    private final int[] titleRes = new int[]{
        R.string.onboard_b1_title,
        R.string.onboard_b2_title,
        R.string.onboard_b3_title
    };

    private final int[] descRes = new int[]{
        R.string.onboard_b1_desc,
        R.string.onboard_b2_desc,
        R.string.onboard_b3_desc
    };

    private final int[] imageRes = new int[]{
        R.drawable.image_calendar,
        R.drawable.phone_calendar_a,
        R.drawable.card_event
    };


    private final int primaryColor = R.attr.colorOnBoardB;
    private final int darkColor = R.attr.colorOnBoardBDark;
    private final Animation shakeAnimation;
    private final LayoutInflater inflater;
    private final LinearLayout.LayoutParams[] imageParams;

    public OnboardingPageAdapterB(Activity act) {
        inflater = act.getLayoutInflater();
        shakeAnimation = AnimationUtils.loadAnimation(act, R.anim.shake);

        imageParams = new LinearLayout.LayoutParams[3];
        // Index 0 gets wrap-content width and a fixed height from a dimension resource.
        imageParams[0] = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            act.getResources().getDimensionPixelSize(R.dimen.onboard_a1_img_height));
        imageParams[1] = new LinearLayout.LayoutParams(
            act.getResources().getDimensionPixelSize(R.dimen.onboard_a2_img_width),
            LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams[2] = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            act.getResources().getDimensionPixelSize(R.dimen.onboard_a3_img_height));
    }

    @Override
    public int getColor() {
        return primaryColor;
    }

    @Override
    public int getDarkColor() {
        return darkColor;
    }

    @Override
    public int getCount() {
        return pageViews.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Built only once; later calls re-add the same view that destroyItem only detached from
        // the container.
        if (pageViews[position] == null) {
            View layout;

            // Index 1 and 2 skip the image setup, so their layouts must still hold pageTitle and
            // pageDesc for the lines after this branch.
            if (position == 1) {
                layout = inflater.inflate(R.layout.content_onboard_b2, null);
            } else if (position == 2) {
                layout = inflater.inflate(R.layout.content_onboard_b3, null);
            } else {
                layout = inflater.inflate(R.layout.content_onboard, null);

                final ImageView imgv = (ImageView) layout.findViewById(R.id.pageImg);
                imgv.setImageResource(imageRes[position]);
                imgv.setLayoutParams(imageParams[position]);
            }

            final TextView title = (TextView) layout.findViewById(R.id.pageTitle);
            title.setText(titleRes[position]);
            final TextView desc = (TextView) layout.findViewById(R.id.pageDesc);
            desc.setText(descRes[position]);
            pageViews[position] = layout;
        }

        container.addView(pageViews[position]);

        return pageViews[position];
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A new AnimationSet is built on each selection, so the swing replays every time index 2
        // is shown.
        if (position == 2) {
            pageViews[position]
                .findViewById(R.id.pageImg)
                .startAnimation(createRotateAnimation());
        }
    }

    /**
     * Creates an animation used for the last page.
     * @return Animation for rotating the image.
     */
    private AnimationSet createRotateAnimation() {
        AnimationSet set = new AnimationSet(true);

        // Rotates from 15 degrees back to 0 around a pivot at half the image width and twice its
        // height, below the image. For a 100 by 80 px image the pivot is at (50, 160), so the
        // image swings in along an arc over 400 ms.
        RotateAnimation rotate = new RotateAnimation(15, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 2);
        rotate.setDuration(400);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());

        set.addAnimation(rotate);
        return set;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
