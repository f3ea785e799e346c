/*
 * Extends a backend training plan with its ordered list of days. From that list it derives week
 * counts, per-week workout ranges and day counts, and attachSessions links recorded sessions to
 * days by day id. Days stay null until setDays is called.
 */
package hu.meldalio.futotars.collection.model.plan;

import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.List;
import java.util.Map;

public class TrainingPlanDetails extends TrainingPlan {

    private List<TrainingPlanDayDetails> days;

    public List<TrainingPlanDayDetails> getDays() {
        return days;
    }

    public void setDays(List<TrainingPlanDayDetails> days) {
        this.days = days;
    }

    public int getWeekCount() {
        // Partial weeks count: 30 days give 5 weeks, and no list gives 0.
        return days != null ? (int) Math.ceil((float) days.size() / 7) : 0;
    }

    /**
     * Counts non-rest days in each 7-day block from the start, where the last block may be
     * shorter, and returns {min, max}. Ten days whose only two rest days fall in the first week
     * give {3, 5}; a missing or empty list gives {0, 0}.
     */
    public int[] getWorkoutRange() {
        int[] counts = {0, 0};
        if (days != null && days.size() > 0) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < days.size(); i += 7) {
                int count = 0;
                for (int j = 0; j < 7; ++j) {
                    if (i + j >= days.size()) break;
                    count += days.get(i + j).getIsRestDay() ? 0 : 1;
                }
                min = Math.min(min, count);
                max = Math.max(max, count);
            }
            counts = new int[]{min, max};
        }
        return counts;
    }

    public int getDayCount() {
        return days != null ? days.size() : 0;
    }

    /**
     * Replaces every day's session; days with no entry in the map get null.
     */
    public void attachSessions(Map<Long, SessionTracker> sessions) {
        if (days == null) return;
        for (TrainingPlanDayDetails dayDetails : days) {
            SessionTracker session = sessions.get(dayDetails.getId());
            dayDetails.setSession(session);
        }
    }

    public TrainingPlanDetails(TrainingPlan other) {
        this.setGoal(other.getGoal());
        this.setId(other.getId());
        this.setName(other.getName());
        this.setTrainingPlanLevelEnum(other.getTrainingPlanLevelEnum());
        this.setTrainingPlanTypeId(other.getTrainingPlanTypeId());
    }

}
