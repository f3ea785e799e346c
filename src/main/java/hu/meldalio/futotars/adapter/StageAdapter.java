/*
 * Shows the units of one training plan day as a vertical list of stages. Each row has the unit
 * type's name, an amount given as time or distance, a type icon on a round background coloured by
 * the plan's level, and connector lines between rows. onCreateViewHolder and onBindViewHolder
 * delegate to createStageViewHolder and bindStageView. The static describeStage, formatMeters and
 * formatSeconds helpers build the amount text, so describeStage can be used without an adapter.
 */
package hu.meldalio.futotars.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingPlanMaps;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Map;

/**
 * The adapter responsible for showing the training plan's details.
 */
public class StageAdapter extends RecyclerView.Adapter {

    private TrainingPlanDayDetails plan;

    private Context context;

    /**
     * Colours for each plan level on odd rows (1st, 3rd and so on); evenColors holds the dark
     * variants used on the 2nd, 4th and later even rows.
     */
    private Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> oddColors;

    private Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> evenColors;

    /**
     * Holds the view inflated by the latest createStageViewHolder call.
     */
    private View inflatedView;

    public StageAdapter(Context context, TrainingPlanDayDetails plan) {
        this.plan = plan;
        this.context = context;
        oddColors = TrainingPlanMaps.getLevelColors(context);
        evenColors = TrainingPlanMaps.getLevelDarkColors(context);
    }

    public StageViewHolder createStageViewHolder(ViewGroup parent, int viewType) {
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_stage_item, parent, false);
        return new StageViewHolder(inflatedView);
    }

    public void bindStageView(StageViewHolder holder, int position) {
        TrainingPlanUnit unit = plan.getUnits().get(position);
        // Here time takes precedence over distance when both are set, whereas describeStage
        // prefers metres. A unit with neither gets an empty amount.
        if (unit.getNumSeconds() != null && unit.getNumSeconds() > 0) {
            holder.unitText.setText(formatSeconds(unit.getNumSeconds()));
        } else if (unit.getNumMeters() != null) {
            holder.unitText.setText(formatMeters(unit.getNumMeters()));
        } else {
            holder.unitText.setText("");
        }
        // Hiding the top line on the first row and the bottom line on the last leaves the
        // connector only between stages.
        holder.bottomLine.setVisibility(position == plan.getUnits().size() - 1 ? View.INVISIBLE : View.VISIBLE);
        holder.upperLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        String unitName = plan.getUnits().get(position).getSportUnitType().getName();
        // Upper-cases the first character; the type name must not be empty, or substring throws.
        String unitNameCapitalized = unitName.substring(0, 1).toUpperCase().concat(unitName.substring(1));
        holder.stageText.setText(unitNameCapitalized);
        // The id of the unit's type (the one named above) must be a key in getPartIcons(), since
        // the value is unboxed to a resource id.
        holder.phaseImage.setImageResource(TrainingPlanMaps.getPartIcons().get(unit.getSportUnitType().getId()));
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.OVAL);
        // Alternates by row number: position 1, the second row, takes the dark colour. The plan's
        // level must be a key in both maps.
        if ((position + 1)%2 == 0) {
            shapeDrawable.setColor(evenColors.get(plan.getLevel()).getDefaultColor());
        } else {
            shapeDrawable.setColor(oddColors.get(plan.getLevel()).getDefaultColor());
        }
        holder.phaseImage.setBackgroundDrawable(shapeDrawable);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        StageViewHolder planHolder = (StageViewHolder) holder;
        bindStageView(planHolder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStageViewHolder(parent, viewType);
    }

    /**
     * Uses the distance when it is positive, otherwise the time when it is positive, otherwise an
     * empty string; zero and null both count as missing.
     */
    public static String describeStage(Context context, TrainingPlanUnit unit) {
        if (unit.getNumMeters() != null && unit.getNumMeters() > 0) {
            return formatMeters(context, unit.getNumMeters());
        } else if (unit.getNumSeconds() != null && unit.getNumSeconds() > 0) {
            return formatSeconds(context, unit.getNumSeconds());
        } else {
            return "";
        }
    }

    /**
     * Builds the number formatted by FormatUtils.formatInteger, a space, and then the metre unit
     * string.
     */
    public static String formatMeters(Context context, int meters) {
        StringBuilder message = new StringBuilder();
        message.append(FormatUtils.formatInteger((long) meters).concat(" "));
        message.append(context.getString(R.string.unit_length_m));
        return message.toString();
    }

    private String formatMeters(int meters) {
        return formatMeters(context, meters);
    }

    /**
     * Only whole minutes are written: 150 seconds gives 2, a space and the minute unit string, and
     * anything under 60 seconds gives an empty string.
     */
    private static String formatSeconds(Context context, int seconds) {
        StringBuilder message = new StringBuilder();
        int secons = seconds%60;
        int minutes = seconds/60;
        if (minutes > 0) {
            if (! message.toString().isEmpty()) message.append(" ");
            message.append(String.valueOf(minutes)).append(" ").append(context.getString(R.string.unit_time_minute));
        }
        return message.toString();
    }

    private String formatSeconds(int seconds) {
        return formatSeconds(context, seconds);
    }

    @Override
    public int getItemCount() {
        // Returns zero rows while the plan or its unit list is null.
        if (plan != null && plan.getUnits() != null) {
            return plan.getUnits().size();
        }
        return 0;
    }

    /**
     * Inner, non-static class, so each holder keeps a reference to its adapter.
     */
    public class StageViewHolder extends RecyclerView.ViewHolder {

        TextView stageText;
        TextView unitText;
        AppCompatImageView phaseImage;
        View bottomLine;
        View upperLine;

        public StageViewHolder(View v) {
            super(v);
            stageText = (TextView) v.findViewById(R.id.stage_text);
            unitText = (TextView) v.findViewById(R.id.stage_unit);
            phaseImage = (AppCompatImageView) v.findViewById(R.id.phase_image);
            upperLine = v.findViewById(R.id.upper_line);
            bottomLine = v.findViewById(R.id.bottom_line);
        }
    }

}
