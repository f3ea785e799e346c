/*
 * Shows a paged onboarding walkthrough in one of three variants, A, B or C, chosen by which key is
 * set to true in the launching intent. showOnboardIfNeeded launches it once per key by setting a
 * stored flag, or always when chaining from a previous variant. In a chain, the done and skip
 * buttons finish this screen and open the next variant, going A to B to C, and C ends the chain. A
 * page listener swaps the next button for a sliding done button on the last page and moves the
 * progress dots.
 */
package hu.meldalio.futotars.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.ColoredPagerAdapter;
import hu.meldalio.futotars.adapter.OnboardingPageAdapterA;
import hu.meldalio.futotars.adapter.OnboardingPageAdapterB;
import hu.meldalio.futotars.adapter.OnboardingPageAdapterC;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.ui.views.ParallaxTransformer;
import hu.meldalio.futotars.ui.views.ParallaxViewPager;
import hu.meldalio.futotars.util.UiHelper;

public class OnBoardActivity extends BaseActivity {
  /**
   * Key of the variant to open after this one; it stays null for C, which never chains because
   * hasNextPage is forced false.
   */
  private String nextOnboardKey;
  /**
   * True when this screen was opened from a previous variant; a missing EXTRA_NEXT counts as true.
   */
  private boolean hasNextPage;
  private AppCompatImageView[] progressDots;

  /**
   * Starts the activity and returns true when the key's flag is unset or fromPrevious is true, on
   * API 16 and above only. The flag is set before launch, so later automatic calls return false.
   * The key goes in as a true extra to pick the variant, and fromPrevious becomes EXTRA_NEXT. From
   * a tab tap it is false and the screen ends the chain; from done or skip it is true and chaining
   * continues.
   */
  public static boolean showOnboardIfNeeded(final Activity activity, final String onboardKey, final boolean fromPrevious) {
    if (((!UserPrefs.isFlagSet(onboardKey) || fromPrevious) && Build.VERSION.SDK_INT >= 16)) {
      UserPrefs.setFlag(onboardKey);
      final Intent intent = new Intent(activity, OnBoardActivity.class);
      intent.putExtra(onboardKey, true);
      intent.putExtra("EXTRA_NEXT", fromPrevious);
      activity.startActivity(intent);
      return true;
    }
    return false;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isSubScreen = true;
    setContentView(R.layout.activity_onboard);

    final TextView doneButton = (TextView) findViewById(R.id.done);
    final TextView skipButton = (TextView) findViewById(R.id.skip);
    final View nextButton = findViewById(R.id.next);
    final ParallaxViewPager parallaxViewPager = ((ParallaxViewPager) findViewById(R.id.viewpager));

    parallaxViewPager.setPageTransformer(true, new ParallaxTransformer());
    parallaxViewPager.addParallaxView((HorizontalScrollView) findViewById(R.id.parallaxBgContainer));
    parallaxViewPager.addParallaxView((HorizontalScrollView) findViewById(R.id.parallaxFgContainer));
    hasNextPage = getIntent().getBooleanExtra("EXTRA_NEXT", true);

    ColoredPagerAdapter coloredPagerAdapter;
    if (getIntent().getBooleanExtra("ONBOARD_B", false)) {
      coloredPagerAdapter = new OnboardingPageAdapterB(this);
      nextOnboardKey = "ONBOARD_C";
      // The done button names the next destination only when chaining; otherwise it keeps its
      // layout text.
      if (hasNextPage) {
        doneButton.setText(R.string.menu_training);
      }
    } else if (getIntent().getBooleanExtra("ONBOARD_C", false)) {
      coloredPagerAdapter = new OnboardingPageAdapterC(this);
      hasNextPage = false;
    } else {
      coloredPagerAdapter = new OnboardingPageAdapterA(this);
      final UserSession activeUser = UserManager.getInstance().getActiveUser();
      // Without an active session the done button reads "sign in", and this wins over the chained
      // calendar label.
      if (activeUser == null || activeUser.getSessionId(this) == null) {
        doneButton.setText(R.string.signin);
      } else if (hasNextPage) {
        doneButton.setText(R.string.menu_calendar);
      }
      nextOnboardKey = "ONBOARD_B";
    }

    final ColoredPagerAdapter adapter = coloredPagerAdapter;
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Finishes first, then launches the next variant with fromPrevious true, which skips that
        // variant's seen flag.
        finish();
        if (hasNextPage) {
          showOnboardIfNeeded(OnBoardActivity.this, nextOnboardKey, true);
        }
      }
    });

    parallaxViewPager.setAdapter(adapter);

    // The adapter also listens for page changes, alongside the listener added below.
    parallaxViewPager.addOnPageChangeListener(adapter);

    // The adapter's colour attribute sets the status bar and the background; its dark colour tints
    // the foreground image.
    UiHelper.setStatusBarColor(this, adapter.getColor());
    findViewById(R.id.mainContainer).setBackgroundColor(UiHelper.resolveThemeColor(this, adapter.getColor()));
    final AppCompatImageView parallaxFg = (AppCompatImageView) findViewById(R.id.parallaxFg);
    parallaxFg.setImageDrawable(UiHelper.tintDrawable(parallaxFg.getDrawable(), UiHelper.resolveThemeColor(this, adapter.getDarkColor())));
    createProgressDots(adapter.getCount());
    // Page 0 is highlighted at start because page selection events fire only on changes.
    updateProgressDots(0);

    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        finish();
        if (hasNextPage) {
          showOnboardIfNeeded(OnBoardActivity.this, nextOnboardKey, true);
        }
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Moves forward one page; the resulting onPageSelected updates the buttons and dots.
        parallaxViewPager.setCurrentItem(parallaxViewPager.getCurrentItem() + 1);
      }
    });

    parallaxViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Tracks whether the done button is shown, so the slide-out runs only when leaving the last
      // page and not on every earlier page change.
      private boolean wasLastPage = false;

      @Override
      public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(final int position) {
        // Reaching the last page hides skip and slides the done button in from the right; done
        // becomes visible and next disappears as the animation starts.
        if (position == adapter.getCount() - 1) {
          skipButton.setVisibility(View.INVISIBLE);
          final Animation anim = onCancel();
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
              doneButton.setVisibility(View.VISIBLE);
              nextButton.setVisibility(View.GONE);
              wasLastPage = true;
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
          });
          doneButton.startAnimation(anim);
        } else if (wasLastPage) {
          skipButton.setVisibility(View.VISIBLE);
          wasLastPage = false;
          final Animation anim = onInstantStart();
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
              doneButton.setVisibility(View.GONE);
              nextButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
          });
          doneButton.startAnimation(anim);
        }
        updateProgressDots(position);
      }

      @Override
      public void onPageScrollStateChanged(final int state) {

      }
    });
  }

  /**
   * Adds one dot per page to the progress container. Each dot is one diameter square with one
   * diameter of margin on each side, so with a 10 px diameter each dot takes a 30 px slot and
   * neighbours sit 20 px apart.
   */
  private void createProgressDots(final int count) {
    progressDots = new AppCompatImageView[count];
    final int elementSize = (int) getResources().getDimension(R.dimen.onboard_progress_diameter);
    final LinearLayout progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
    for (int i = 0; i < count; i++) {
      final AppCompatImageView dot = new AppCompatImageView(this);
      final Drawable mDrawable = ContextCompat.getDrawable(this, R.drawable.shape_oval);
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(elementSize, elementSize);
      params.setMargins(elementSize, 0, elementSize, 0);
      dot.setLayoutParams(params);
      dot.setImageDrawable(mDrawable);
      progressContainer.addView(dot);
      progressDots[i] = dot;
    }
  }

  /**
   * The current page's dot is tinted with the accent colour at full opacity, and the others black
   * at alpha 100 of 255. The container is laid out again afterwards.
   */
  private void updateProgressDots(final int position) {
    for (int i = 0; i < progressDots.length; i++) {
      Drawable mDrawable;
      if (position == i) {
        mDrawable = UiHelper.tintDrawable(progressDots[i].getDrawable(), UiHelper.resolveThemeColor(this, com.fendavan.sdk.R.attr.colorAccent));
        mDrawable.setAlpha(255);
      } else {
        mDrawable = UiHelper.tintDrawable(progressDots[i].getDrawable(), Color.BLACK);
        mDrawable.setAlpha(100);
      }
      progressDots[i].setImageDrawable(mDrawable);
      progressDots[i].invalidate();
    }
    findViewById(R.id.progressContainer).requestLayout();
  }

  /**
   * Moves from one parent width to the right back to zero over 500 ms, speeding up; used to slide
   * the done button in.
   */
  private Animation onCancel() {
    final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    anim.setDuration(500);
    anim.setInterpolator(new AccelerateInterpolator());
    return anim;
  }

  /**
   * The reverse of onCancel: moves from zero to one parent width to the right, sliding the done
   * button out.
   */
  private Animation onInstantStart() {
    final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    anim.setDuration(500);
    anim.setInterpolator(new AccelerateInterpolator());
    return anim;
  }
}
