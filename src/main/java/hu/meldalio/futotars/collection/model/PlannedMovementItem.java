/*
 * Adds training plan details to a planned movement and derives calendar facts from its start: the
 * first and last plan day, the plan day at a given time, and the current and capped week. Without
 * a plan these fall back to null, 0 or the start day itself. Methods that read the clock give
 * different results over time.
 */
package hu.meldalio.futotars.collection.model;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotarsbackend.model.PlannedMovement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlannedMovementItem extends PlannedMovement {

    private TrainingPlanDetails trainingPlan;

    public PlannedMovementItem() {

    }

    /**
     * Copies the backend fields one by one; the training plan stays null until setTrainingPlan is
     * called.
     */
    public PlannedMovementItem(PlannedMovement other) {
        this.setId(other.getId());
        this.setUserId(other.getUserId());
        this.setTrainingPlanId(other.getTrainingPlanId());
        this.setTrainingPlanDayId(other.getTrainingPlanDayId());
        this.setRaceId(other.getRaceId());
        this.setStartDatetime(other.getStartDatetime());
        this.setMovementTypeEnum(other.getMovementTypeEnum());
    }

    public void setTrainingPlan(TrainingPlanDetails trainingPlan) {
        this.trainingPlan = trainingPlan;
    }

    public boolean hasTrainingPlan() {
        return getTrainingPlan() != null;
    }

    public TrainingPlanDetails getTrainingPlan() {
        return trainingPlan;
    }

    /**
     * Returns today's plan day position if today is inside the plan. Otherwise it returns the day
     * count once the capped week equals the last week, and 0 in any other case. For a 30-day plan
     * viewed after day 30, the capped week is 5 and so is the week count, so the result is 30.
     */
    public int getPlanPosition() {
        TrainingPlanDayDetails todayItem = getCurrentDay();
        int last = hasTrainingPlan() ? getTrainingPlan().getDayCount() : 0;
        return todayItem != null ? todayItem.getPosition() : (
                hasTrainingPlan() && getProgressWeek() == getTrainingPlan().getWeekCount() ? last : 0);
    }

    public long getStartTime() {
        Calendar planCalendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        planCalendar.setTimeInMillis(getStartDatetime());
        return TrainingCalendarUtils.truncateToDay(planCalendar).getTimeInMillis();
    }

    /**
     * Start day plus the plan's day count; without a plan this equals getStartTime.
     */
    public long getEndTime() {
        Calendar endCalendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        endCalendar.setTimeInMillis(getStartTime());
        if (hasTrainingPlan()) endCalendar.add(Calendar.DAY_OF_MONTH, getTrainingPlan().getDayCount());
        return endCalendar.getTimeInMillis();
    }

    public TrainingPlanDayDetails getCurrentDay() {
        return getDayAt(System.currentTimeMillis());
    }

    /**
     * A day delta of 1 selects index 0, and a delta of 30 in a 30-day plan selects index 29. A
     * delta of 0 or less, one beyond the list size, or a missing plan or day list gives null.
     */
    public TrainingPlanDayDetails getDayAt(long targetTime) {
        long delta = TrainingCalendarUtils.daysBetween(getStartDatetime(), targetTime);
        return delta <= 0 || trainingPlan == null || trainingPlan.getDays() == null ||
                delta > trainingPlan.getDays().size() ? null :
                trainingPlan.getDays().get((int) (delta - 1));
    }

    /**
     * Rounds days up to weeks: deltas 1 to 7 give week 1, 8 gives week 2, and 0 gives 0.
     */
    public int getCurrentWeek() {
        long delta = TrainingCalendarUtils.daysBetween(getStartDatetime(), System.currentTimeMillis());
        return (int) Math.ceil((float) delta / 7);
    }

    /**
     * Caps the week at the plan's week count, or at 0 without a plan: a 30-day plan has 5 weeks,
     * so week 7 becomes 5.
     */
    public int getProgressWeek() {
        int currentWeek = getCurrentWeek();
        return currentWeek > (hasTrainingPlan() ? this.getTrainingPlan().getWeekCount() : 0) ? (hasTrainingPlan() ? this.getTrainingPlan().getWeekCount() : 0) : currentWeek;
    }

    /**
     * Looks up the seven days of the current week, counted from the truncated start, and keeps
     * only those that map to a plan day, so fewer than seven entries may come back.
     */
    public TrainingPlanDayDetails[] getWeekDays() {
        int week = getCurrentWeek();
        Calendar day = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        day.setTimeInMillis(getStartTime());
        day.add(Calendar.DAY_OF_MONTH, (week - 1) * 7);
        List<TrainingPlanDayDetails> dayViewItems = new ArrayList<>();
        for (int i = 0; i < 7; ++i) {
            TrainingPlanDayDetails dayDetails = getDayAt(day.getTimeInMillis());
            if (dayDetails != null) {
                dayViewItems.add(dayDetails);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dayViewItems.toArray(new TrainingPlanDayDetails[dayViewItems.size()]);
    }

}
