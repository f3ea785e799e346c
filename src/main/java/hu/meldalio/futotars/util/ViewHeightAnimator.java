/*
 * Animates a container's height to reveal or hide a child view by the child's height. Each
 * animation runs for one millisecond per density-independent pixel of the height it measures,
 * setting the layout height on every frame and then requesting a layout.
 */
package hu.meldalio.futotars.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewHeightAnimator
{

  /**
   * Pins the container at its current height before the child becomes visible, so it grows from
   * there instead of jumping. If the child measures zero, three times the container height is
   * used. The final frame sets WRAP_CONTENT so later content changes still resize it. The duration
   * uses the full end height: a 200 px container plus a 100 px child at density 2 takes 150 ms.
   */
  public static void expand(final View container, final View child, Animation.AnimationListener listener)
  {
    child.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int containerHeight = container.getMeasuredHeight();
    final int childHeight = child.getMeasuredHeight() > 0 ? child.getMeasuredHeight() : containerHeight * 3;
    int endHeight = containerHeight + childHeight;
    final int startHeight = containerHeight;
    container.getLayoutParams().height = containerHeight;
    child.setVisibility(View.VISIBLE);
    Animation a = new Animation()
    {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t)
      {
        if (interpolatedTime == 1)
          container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
          container.getLayoutParams().height = startHeight + (int) (childHeight * interpolatedTime);
        container.requestLayout();
      }

      @Override
      public boolean willChangeBounds()
      {
        return true;
      }
    };

    if (listener != null)
      a.setAnimationListener(listener);

    float density = container.getContext().getResources().getDisplayMetrics().density;
    a.setDuration((int) (endHeight / density));
    container.startAnimation(a);
  }

  /**
   * Uses heights measured in the last layout and shrinks by the child's height, hiding the child
   * only on the final frame so it stays visible while sliding away. The end height is a fixed
   * pixel value, not WRAP_CONTENT: a 400 px container with a 100 px child at density 2 ends at 300
   * px after 50 ms.
   */
  public static void collapse(final View container, final View child, Animation.AnimationListener listener)
  {
    final int childHeight = child.getMeasuredHeight();
    final int endHeight = container.getMeasuredHeight();
    Animation a = new Animation()
    {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t)
      {
        if (interpolatedTime == 1)
        {
          container.getLayoutParams().height = endHeight - childHeight;
          child.setVisibility(View.GONE);
        } else
        {
          container.getLayoutParams().height = endHeight - (int) (childHeight * interpolatedTime);
        }
        container.requestLayout();
      }

      @Override
      public boolean willChangeBounds()
      {
        return true;
      }
    };
    if (listener != null)
      a.setAnimationListener(listener);
    float density = container.getContext().getResources().getDisplayMetrics().density;
    a.setDuration((int) (childHeight / density));
    container.startAnimation(a);
  }
}
