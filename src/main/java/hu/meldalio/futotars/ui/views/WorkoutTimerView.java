/*
 * Draws a progress ring for one plan part, with two lines of text inside it. updateProgress works
 * out the done share and both texts from a SummaryPlan, stores them in fields and requests a
 * redraw. onDraw only reads those fields, so until the first updateProgress call the ring is empty
 * and the text is blank.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.UiHelper;

/**
 * A ring filled by the share of the current plan part already done, with the part's remaining
 * target in the middle and its number among the plan day's units below.
 */
public class WorkoutTimerView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Fraction of the part done, kept within 0..1; 0.25 sweeps a quarter of the ring.
     */
    private float share;
    private String remainingText = "";
    private String partText = "";

    public WorkoutTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(12 * density);
        trackPaint.setColor(UiHelper.resolveThemeColor(context, R.attr.softHighlight));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(12 * density);
        progressPaint.setColor(UiHelper.resolveThemeColor(context, R.attr.colorAccent));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
        textPaint.setColor(UiHelper.resolveThemeColor(context, R.attr.primaryText));
    }

    /**
     * Only the first target kind the part has is used, checked in the order distance, duration,
     * elevation gain. A null part, or a part with none of these, leaves share at 0 and the
     * remaining text empty.
     */
    public void updateProgress(SummaryPlan current, TrainingPlanDayDetails planDay, int partIndex) {
        TrainingPlanPartEntry part = current.getPlanPart();
        share = 0;
        remainingText = "";
        if (part != null && part.hasDistance()) {
            share = current.getDistance() / part.getDistance();
            remainingText = FormatUtils.formatPreciseKm(current.getRemainingDistance());
        } else if (part != null && part.hasDuration()) {
            // The float cast keeps the division from truncating when both values are integers;
            // 90000 of 180000 gives 0.5.
            share = current.getTotalTime() / (float) part.getDuration();
            // The remaining time is divided by 1000 before it is formatted.
            remainingText = FormatUtils.formatSignedElapsed(current.getRemainingTotalTime() / 1000);
        } else if (part != null && part.hasElevationGain()) {
            share = current.getCalories() / part.getElevationGain();
            remainingText = FormatUtils.formatKcal(current.getRemainingCalories());
        }
        // Overshoot fills the whole ring and negative values leave it empty; 1.3 becomes 1.
        share = Math.max(0, Math.min(1, share));
        // A null units list gives a count of 0, so the text reads like "1 / 0" instead of failing.
        int partCount = planDay.getUnits() != null ? planDay.getUnits().size() : 0;
        // partIndex is zero-based, so index 0 shows as "1 / n".
        partText = (partIndex + 1) + " / " + partCount;
        // Screen readers get the same two texts that are drawn in the ring.
        setContentDescription(remainingText + ", " + partText);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by a full stroke width so the stroke, which is centred on the oval's
        // edge, stays inside the view.
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // A centred square of the smaller side. For example, 200x300 with a 24 px stroke gives an
        // oval from (24, 74) to (176, 226).
        oval.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Starting at -90 degrees makes progress begin at the top and run clockwise.
        canvas.drawArc(oval, -90, 360 * share, false, progressPaint);
        // The baseline is at the vertical centre, so the remaining text sits just above the middle
        // and the part text sits 1.2 text sizes lower.
        canvas.drawText(remainingText, getWidth() / 2f, getHeight() / 2f, textPaint);
        canvas.drawText(partText, getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() * 1.2f, textPaint);
    }
}
