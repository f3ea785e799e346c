/*
 * Draws the track over the whole view, then a fill proportional to value/max, then a centred
 * label. showProgress sets the values and all three colors at once and redraws. Before the first
 * showProgress call max is 0, so no fill is drawn.
 */
package hu.meldalio.futotars.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar showing value out of max, with a label drawn over it (a training plan's
 * current day of its day count, labelled with the week).
 */
public class ProgressBarView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max;
    private float value;
    private String label = "";

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the 12 follow the user's font size setting, like sp.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void showProgress(int max, float value, String label, int progressColor, int trackColor, int textColor) {
        this.max = max;
        this.value = value;
        // A null label becomes empty so drawText never gets null.
        this.label = label == null ? "" : label;
        progressPaint.setColor(progressColor);
        trackPaint.setColor(trackColor);
        textPaint.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        // A max of 0 or below shows an empty bar instead of dividing by zero. A value of 3 with
        // max 10 fills 30%, and a value above max fills the whole bar.
        float share = max > 0 ? Math.max(0, Math.min(1, value / max)) : 0;
        canvas.drawRect(0, 0, width * share, height, progressPaint);
        // ascent is negative, so this puts the text's visual middle at the bar's middle; height
        // 40, ascent -11 and descent 3 give a baseline of 24.
        canvas.drawText(label, width / 2, (height - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
