/*
 * Clips children to a rounded rectangle the size of the view. dispatchDraw clips the canvas to a
 * rounded path, draws the children, then restores the canvas. A radius of zero or less draws
 * normally.
 */
package com.fendavan.sdk.instabot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that clips its children to a rectangle with rounded corners.
 */
public class MaskableFrameLayout extends FrameLayout {

    private final Path clip = new Path();
    private int cornerRadius;

    public MaskableFrameLayout(Context context) {
        super(context);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        // Redraws so the new radius takes effect at once.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (cornerRadius <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // The path is rebuilt on each draw from the current size, so a resize needs no extra call;
        // reset clears the previous shape.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        // save and restoreToCount keep the clip from affecting whatever the parent draws after
        // this view.
        int count = canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
