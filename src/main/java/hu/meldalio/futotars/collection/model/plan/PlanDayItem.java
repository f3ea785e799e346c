/*
 * Shows a single training plan day in the feed. It dates the day relative to a plan start set
 * through setStartMillis and types it by plan level. The summary is empty and the sort value is 0.
 */
package hu.meldalio.futotars.collection.model.plan;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Calendar;
import java.util.Date;

public class PlanDayItem extends TrainingPlanDayDetails implements FeedItem {

    private long startMillis;

    /**
     * The super copy covers only the backend day fields, so units, level and session are copied
     * here.
     */
    public PlanDayItem(TrainingPlanDayDetails other) {
        super(other);
        this.units = other.units;
        this.level = other.level;
        this.session = other.session;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    @Override
    public long getItemId() {
        return getId();
    }

    @Override
    public int getItemType() {
        // item type by plan level, easy level as fallback
        return getLevel() == TrainingPlan.TrainingPlanLevelEnumEnum.EASY ? 5 :
                (getLevel() == TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE ? 6 :
                        (getLevel() == TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED ? 7
                                : 5));
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public Date getDate() {
        Calendar planCalendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        planCalendar.setTimeInMillis(startMillis);
        // Position is 1-based: position 1 falls on the start day and position 8 seven days later.
        // Without setStartMillis the base is time 0.
        planCalendar.add(Calendar.DAY_OF_MONTH, getPosition().intValue() - 1);
        return planCalendar.getTime();
    }

    @Override
    public String getSubtitle2() {
        return getInstructions();
    }

    @Override
    public String getTitle() {
        // The first two entries of the plan day keys fill the same week and day string that
        // workout sessions use.
        int[] weekPos = TrainingCalendarUtils.getPlanDayKeys(this);
        return AppContext.getInstance().getContext()
                .getString(R.string.training_plan_week_training, weekPos[0], weekPos[1]);
    }

    @Override
    public long getSortValue() {
        return 0;
    }

}
