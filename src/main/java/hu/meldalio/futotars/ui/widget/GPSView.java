/*
 * Draws BARS vertical bars across the width, separated by gaps one bar wide. The first level bars
 * are filled and the rest are dimmed. setSignalStrength stores the clamped level and requests a
 * redraw.
 */
package hu.meldalio.futotars.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * GPS signal indicator: three bars of rising height, as many filled as the signal level (0 = no
 * fix, 3 = best).
 */
public class GPSView extends View {
    private static final int BARS = 3;
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    public GPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(Color.WHITE);
        offPaint.setColor(0x66FFFFFF);
    }

    public void setSignalStrength(int level) {
        // The level is clamped to 0..BARS, so 5 becomes 3 and -1 becomes 0.
        this.level = Math.max(0, Math.min(BARS, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Three bars and two gaps make five equal slots; a width of 100 gives slots 20 wide.
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            // With a height of 90 the bar tops are 60, 30 and 0, so the last bar is full height.
            float top = getHeight() * (BARS - 1 - i) / (float) BARS;
            canvas.drawRect(i * 2 * barWidth, top, (i * 2 + 1) * barWidth, getHeight(), i < level ? onPaint : offPaint);
        }
    }
}
