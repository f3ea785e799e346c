/*
 * Supplies the four pages of the third onboarding set, built once per position and kept in
 * pageViews. Index 1 and index 2 inflate their own layouts, while index 0 and index 3 use the
 * shared layout with image and margin params from the arrays. Selecting index 1 slides its three
 * images in one after another, each followed by a short sideways bounce, and getColor and
 * getDarkColor return this set's theme color attributes.
 */
package hu.meldalio.futotars.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

/**
 * PagerAdapter providing the C set of onboarding pages.
 */
public class OnboardingPageAdapterC extends ColoredPagerAdapter {
    /**
     * One built page per position; its length sets the page count, so each resource array must
     * hold four entries in page order.
     */
    private final View[] pageViews = new View[4];

    private final int[] titleRes = new int[]{
        R.string.onboard_c1_title,
        R.string.onboard_c2_title,
        R.string.onboard_c3_title,
        R.string.onboard_c4_title
    };

    private final int[] descRes = new int[]{
        R.string.onboard_c1_desc,
        R.string.onboard_c2_desc,
        R.string.onboard_c3_desc,
        R.string.onboard_c4_desc
    };

    private final int[] imageRes = new int[]{
        R.drawable.image_program,
        R.drawable.marker,
        R.drawable.phone_program_a,
        R.drawable.card
    };


    private final int primaryColor = R.attr.colorOnBoardC;
    private final int darkColor = R.attr.colorOnBoardCDark;
    private final Animation shakeAnimation;
    private final LayoutInflater inflater;
    private final LinearLayout.LayoutParams[] imageParams;

    public OnboardingPageAdapterC(Activity activity) {
        this.inflater = activity.getLayoutInflater();
        this.shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);

        // Index 0 gets both a top and a bottom margin and index 3 only a top margin; entries 1 and
        // 2 stay null, which holds only while those positions inflate their own layouts and never
        // read imageParams.
        imageParams = new LinearLayout.LayoutParams[4];
        imageParams[0] = createMargins(0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_c1_img_marginTop),
            0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_c1_img_marginBottom));
        imageParams[3] = createMargins(0,
            activity.getResources().getDimensionPixelSize(R.dimen.onboard_c4_img_margin),
            0, 0);
    }

    /**
     * Creates layout params objects.
     * @param l Left margin.
     * @param t Top margin.
     * @param r Right margin.
     * @param b Bottom margin.
     * @return Created layout params object.
     */
    private static LinearLayout.LayoutParams createMargins(int l, int t, int r, int b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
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
        // Built only once; later calls re-add the same view that destroyItem only detached from
        // the container.
        if (pageViews[position] == null) {
            View layout;

            // Index 1 and 2 skip the image setup, so their layouts must hold pageTitle and
            // pageDesc, and index 1 must also hold pageImgA, pageImgB and pageImgC for
            // onPageSelected.
            if (position == 1) {
                layout = inflater.inflate(R.layout.content_onboard_c2, null);
            } else if (position == 2) {
                layout = inflater.inflate(R.layout.content_onboard_c3, null);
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
    public void onPageSelected(int position) {
        if (position == 1) {
            // Offsets of 0, 100 and 200 ms stagger the images: A slides from 0 to 500 ms, B from
            // 100 to 600 ms and C from 200 to 700 ms, and C's bounce ends at 950 ms.
            this.startSlideAnimation(0, pageViews[position].findViewById(R.id.pageImgA));
            this.startSlideAnimation(100, pageViews[position].findViewById(R.id.pageImgB));
            this.startSlideAnimation(200, pageViews[position].findViewById(R.id.pageImgC));
        }
    }

    /**
     * Starts animation to slide the input views into the animation area.
     * @param offset Animation offset. Used for staggered animations.
     * @param view View to apply animation.
     */
    private void startSlideAnimation(int offset, View view) {
        // A new set is built on each call, so the animation replays every time index 1 is
        // selected.
        AnimationSet set = new AnimationSet(true);
        Animation anim;

        // Horizontal only. The view starts 35% of the parent width to the right of its place and
        // ends 20 px to the left of it, accelerating over 500 ms; in a 1000 px wide parent it
        // starts 350 px to the right and travels 370 px.
        anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.35f, Animation.ABSOLUTE, -20, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setStartOffset(offset);
        set.addAnimation(anim);

        // Moves the view from 0 to 40 px to the right over 250 ms, starting at offset + 500 ms,
        // when the slide has just finished.
        Animation bounceAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 40, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        bounceAnim.setDuration(250);
        bounceAnim.setStartOffset(offset + 500);
        bounceAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(bounceAnim);

        view.startAnimation(set);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
