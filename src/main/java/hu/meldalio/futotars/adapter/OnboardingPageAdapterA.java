/*
 * Supplies the four pages of the first onboarding set, each built once from the title, description
 * and image resources at its index and kept in pageViews for later visits. Index 2 uses its own
 * layout, while the other pages share one layout whose image and top margin come from the arrays.
 * Selecting index 2 plays the shake animation on its distance image, and getColor and getDarkColor
 * return this set's theme color attributes.
 */
package hu.meldalio.futotars.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

/**
 * Adapter providing the A set of onboarding pages.
 */
public class OnboardingPageAdapterA extends ColoredPagerAdapter {
    /**
     * One built page per position; its length is the page count, so every resource array must hold
     * four entries in page order.
     */
    private final View[] pageViews = new View[4];

    private final int[] titleRes = new int[]{
        R.string.onboard_a1_title,
        R.string.onboard_a2_title,
        R.string.onboard_a3_title,
        R.string.onboard_a4_title
    };

    private final int[] descRes = new int[]{
        R.string.onboard_a1_desc,
        R.string.onboard_a2_desc,
        R.string.onboard_a3_desc,
        R.string.onboard_a4_desc
    };

    private final int[] imageRes = new int[]{
        R.drawable.image_futotars,
        R.drawable.card_main,
        R.drawable.phone_distance,
        R.drawable.phone_profile
    };

    /**
     * Per-page params giving the image full width and height with a top margin from a dimension
     * resource; read only by pages on the shared layout.
     */
    private final LinearLayout.LayoutParams[] imageParams;
    private final int primaryColor = R.attr.colorOnBoardA;
    private final int darkColor = R.attr.colorOnBoardADark;
    private final Animation shakeAnimation;
    private final LayoutInflater inflater;

    public OnboardingPageAdapterA(Activity activity) {
        inflater = activity.getLayoutInflater();
        shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);

        imageParams = new LinearLayout.LayoutParams[4];
        imageParams[0] = createMargins(0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_a1_img_margin),
            0, 0);
        imageParams[1] = createMargins(0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_a2_img_margin),
            0, 0);
        imageParams[2] = createMargins(0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_a3_img_margin),
            0, 0);
        imageParams[3] = createMargins(0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_a4_img_margin),
            0, 0);
    }

    /**
     * Creates layout params objects.
     *
     * @param l Left margin.
     * @param t Top margin.
     * @param r Right margin.
     * @param b Bottom margin.
     * @return Created layout params object.
     */
    private static LinearLayout.LayoutParams createMargins(int l, int t, int r, int b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(l, t, r, b);
        return params;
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
        // A page is inflated and filled only once; later calls re-add the same view, which
        // destroyItem only detached.
        if (pageViews[position] == null) {
            View layout;

            // Index 2 skips the image setup, so its layout must still hold pageTitle and pageDesc
            // for the lines after this branch.
            if (position == 2) {
                layout = inflater.inflate(R.layout.content_onboard_a3, null);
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
        // Only index 2 animates, and its view must already be built because pageImgDist is looked
        // up in pageViews[2].
        if (position == 2) {
            pageViews[position]
                .findViewById(R.id.pageImgDist)
                .startAnimation(shakeAnimation);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
