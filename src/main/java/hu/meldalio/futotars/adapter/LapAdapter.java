/*
 * Lists a workout's laps in a RecyclerView, one row per SummaryDistance. The constructor makes one
 * pass over the laps to build running total times and to find the laps with the lowest and highest
 * average pace value. onBindViewHolder highlights those two rows as best and worst and gives other
 * rows plain theme colours. When the last lap's distance is not 1000 metres, it gets a fractional
 * label.
 */
package hu.meldalio.futotars.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.UiHelper;

public class LapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    SummaryDistance[] laps;
    /**
     * Running sum of lap times: element i is the total for laps 0 to i. For example, laps of 300,
     * 310 and 290 seconds give 300, 610 and 900.
     */
    long[] cumulativeTimes;
    /**
     * Index of the lap with the smallest average speed value. The speed column converts that value
     * from seconds per km, so the smallest value is the quickest lap. The index is -1 when nothing
     * is highlighted.
     */
    int fastestIndex = -1;
    int slowestIndex = -1;
    /**
     * Serves as the loop counter in the constructor and is then left at laps.length - 1, the lap
     * that may be partial.
     */
    int partialLapIndex = 0;

    public LapAdapter(Context context, SummaryDistance[] laps) {
        this.context = context;
        this.laps = laps;
        cumulativeTimes = new long[laps.length];
        long cumTime = 0;
        float minValue = Float.MAX_VALUE;
        // Starts at the most negative float rather than Float.MIN_VALUE, which is positive, so the
        // first lap always becomes the maximum.
        float maxValue = -Float.MAX_VALUE;
        for (SummaryDistance d : laps) {
            float current = d.getAvgSpeed();
            cumTime += d.getTotalTimeSeconds();
            cumulativeTimes[partialLapIndex] = cumTime;
            // The strict comparisons keep the first lap on ties. For example, values 300, 280 and
            // 320 give a fastest index of 1 and a slowest index of 2.
            if (current > maxValue) {
                slowestIndex = partialLapIndex;
                maxValue = current;
            }
            if (current < minValue) {
                fastestIndex = partialLapIndex;
                minValue = current;
            }
            partialLapIndex++;
        }
        partialLapIndex--;

        // The two indexes only meet when one lap holds both extremes, as with a single lap or all
        // laps equal, or with no laps when both stay -1; then nothing is highlighted.
        if (fastestIndex == slowestIndex) {
            fastestIndex = -1;
            slowestIndex = -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.training_lap_item,
                parent, false);
        return new LapViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LapViewHolder h = (LapViewHolder) holder;

        SummaryDistance laps = this.laps[position];
        ColorStateList primaryText;
        ColorStateList secondaryText;
        ColorStateList indicatorBackgroundDrawable;
        ColorStateList backgroundColor;
        Drawable indicatorSource;
        // The last lap, when not exactly 1000 m, shows its index plus metersToKm of its distance
        // with two decimals; at index 4 a result of 0.45 shows 4.45. Other rows show index + 1.
        if (partialLapIndex == position && laps.getDistance() != 1000) {
            h.lapNumberText.setText(String.format("%.2f", position + FormatUtils.metersToKm(laps.getDistance())));
        } else {
            h.lapNumberText.setText(String.valueOf(position + 1));
        }
        h.paceText.setText(FormatUtils.formatPaceOrSpeed(1, laps.getAvgSpeed()));
        // Shows the elapsed time up to the end of this lap, not the lap's own time.
        h.timeText.setText(FormatUtils.formatSignedElapsed(cumulativeTimes[position]));
        h.speedText.setText(String.format("%.2f", FormatUtils.kmhFromSecondsPerKm(laps.getAvgSpeed())));
        // The best lap uses lapAccentBest for its text and icon, colorEvent behind the lap number,
        // a rising icon and the softHighlight background; the slowest lap uses lapAccentWorst and
        // a falling icon.
        if (position == fastestIndex) {
            backgroundColor = UiHelper.themeColorStateList(context, R.attr.lapAccentBest);
            primaryText = backgroundColor;
            secondaryText = backgroundColor;
            indicatorBackgroundDrawable = UiHelper.themeColorStateList(context, R.attr.colorEvent);
            indicatorSource = UiHelper.tintDrawable(ContextCompat.getDrawable(context, R.drawable.trending_up),
                    backgroundColor);

            h.root.setBackgroundColor(UiHelper.resolveThemeColor(context, R.attr.softHighlight));
            h.indicatorImage.setImageDrawable(indicatorSource);
            h.indicatorImage.setSupportBackgroundTintList(backgroundColor);
            h.indicatorImage.setVisibility(View.VISIBLE);
        } else if (position == slowestIndex) {
            backgroundColor = UiHelper.themeColorStateList(context, R.attr.lapAccentWorst);
            primaryText = backgroundColor;
            secondaryText = backgroundColor;
            indicatorBackgroundDrawable = backgroundColor;
            indicatorSource = UiHelper.tintDrawable(ContextCompat.getDrawable(context, R.drawable.trending_down),
                    backgroundColor);

            h.root.setBackgroundColor(UiHelper.resolveThemeColor(context, R.attr.softHighlight));
            h.indicatorImage.setImageDrawable(indicatorSource);
            h.indicatorImage.setSupportBackgroundTintList(backgroundColor);
            h.indicatorImage.setVisibility(View.VISIBLE);
        } else {
            backgroundColor = UiHelper.themeColorStateList(context, com.fendavan.sdk.R.attr.colorPrimary);
            primaryText = UiHelper.themeColorStateList(context, R.attr.primaryText);
            secondaryText = UiHelper.themeColorStateList(context, R.attr.secondaryText);
            indicatorBackgroundDrawable = backgroundColor;

            h.root.setBackgroundColor(UiHelper.resolveThemeColor(context, R.attr.textAccent));
            // INVISIBLE keeps the icon's space, unlike GONE, and hides an icon left over from an
            // earlier bind of the recycled row.
            h.indicatorImage.setVisibility(View.INVISIBLE);
        }

        // These colours are set on every branch, so a recycled row never keeps the colours of its
        // previous lap.
        h.lapNumberText.setTextColor(UiHelper.themeColorStateList(context, R.attr.textAccent));
        h.lapNumberText.setSupportBackgroundTintList(indicatorBackgroundDrawable);
        h.paceText.setTextColor(primaryText);
        h.timeText.setTextColor(secondaryText);
        h.speedText.setTextColor(secondaryText);
    }

    @Override
    public int getItemCount() {
        return laps.length;
    }

    public static class LapViewHolder extends RecyclerView.ViewHolder {

        LinearLayout root;
        AppCompatTextView lapNumberText;
        AppCompatTextView paceText;
        AppCompatTextView timeText;
        AppCompatTextView speedText;
        AppCompatImageView indicatorImage;

        /**
         * The cast requires the row layout's root to be a LinearLayout.
         */
        public LapViewHolder(View v) {
            super(v);
            root = (LinearLayout) v;
            lapNumberText = (AppCompatTextView) v.findViewById(R.id.lapNoTV);
            paceText = (AppCompatTextView) v.findViewById(R.id.lapPaceTV);
            timeText = (AppCompatTextView) v.findViewById(R.id.lapTimeTV);
            speedText = (AppCompatTextView) v.findViewById(R.id.lapSpeedTV);
            indicatorImage = (AppCompatImageView) v.findViewById(R.id.lapIndicatorIV);
        }
    }

}
