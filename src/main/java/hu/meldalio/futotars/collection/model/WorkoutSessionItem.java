/*
 * Presents a tracked workout session as a feed item. It reads the inherited state and summary to
 * choose an item type, title, subtitle and summary text from app string resources. Plan display
 * values (custom title, week, day, level) are set after construction and only matter for sessions
 * tied to a training plan day.
 */
package hu.meldalio.futotars.collection.model;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Date;

public class WorkoutSessionItem extends SessionTracker implements FeedItem {

    protected String customTitle = null;
    protected int week;
    protected int day;
    protected TrainingPlan.TrainingPlanLevelEnumEnum level = null;

    /**
     * Reuses the source's state and summary in the super constructor and copies its remaining
     * tracker settings; the plan display fields start empty or 0.
     */
    public WorkoutSessionItem(SessionTracker other) {
        super(other.getState(), other.getSessionSummary());
        this.setManualEntry(other.isManualEntry());
        this.setUserComment(other.getUserComment());
        this.setDurationOffset(other.getSortValue());
        this.setTimeOffset(other.getTimeOffset());
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setLevel(TrainingPlan.TrainingPlanLevelEnumEnum level) {
        this.level = level;
    }

    @Override
    public long getItemId() {
        // Returns 0 when no state is attached.
        return state != null ? state.getSessionId() : 0;
    }

    @Override
    public int getItemType() {
        // Checks the race link first, then the plan day, then the sport. A race-linked session
        // returns 4, the same code as an unsupported race. A plan-day session uses the level codes
        // 5, 6 and 7 that plan days also use, with 5 when the level is unset. Otherwise sport ids
        // 2, 3 and 4 map to 2, 1 and 3, and 1 or any other id maps to 0.
        if (state.getRaceId() > 0) return 4;
        else if (state.getTrainingPlanDayId() > 0) {
            if (this.level == TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE) return 6;
            else if (this.level == TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED) return 7;
            else return 5;
        } else switch (state.getSportId()) {
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 3;
            case 1:
            default:
                return 0;
        }
    }

    @Override
    public String getSummary() {
        // The week and day text needs positive values from both setWeek and setDay. Otherwise,
        // even plan sessions fall back to distance in km and signed elapsed time.
        if (state.getTrainingPlanDayId() > 0 && week > 0 && day > 0) {
            return AppContext.getInstance().getContext()
                    .getString(R.string.training_plan_week_training, week, day);
        } else {
            return AppContext.getInstance().getContext().getString(R.string.training_result_summary_short,
                    FormatUtils.metersToKm(summary.getDistance()), FormatUtils.formatSignedElapsed(summary.getTotalTimeSeconds()));
        }
    }

    @Override
    public Date getDate() {
        return new Date(summary.getStartTime());
    }

    @Override
    public String getSubtitle2() {
        // Plan sessions show the custom title when one is set, otherwise the generic training plan
        // label; other sessions get the custom training label.
        if (state.getTrainingPlanDayId() > 0) {
            if (customTitle != null) return customTitle;
            return AppContext.getInstance().getContext().getString(R.string.training_plan);
        } else return AppContext.getInstance().getContext().getString(R.string.training_custom);
    }

    @Override
    public String getTitle() {
        // Sport ids 1 to 4 select a sport label; a null state or any other id falls back to the
        // running label.
        if (getState() != null)
            switch (getState().getSportId()) {
                case 1:
                    return AppContext.getInstance().getContext().getString(R.string.sport_type_run);
                case 2:
                    return AppContext.getInstance().getContext().getString(R.string.sport_type_cycle);
                case 3:
                    return AppContext.getInstance().getContext().getString(R.string.sport_type_walk);
                case 4:
                    return AppContext.getInstance().getContext().getString(R.string.sport_type_other);
            }
        return AppContext.getInstance().getContext().getString(R.string.sport_type_run);
    }

}
