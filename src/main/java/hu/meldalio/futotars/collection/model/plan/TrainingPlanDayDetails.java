/*
 * Extends a backend plan day with its units, plan level and any recorded session, and totals the
 * units' amounts. The copy constructor takes only backend fields; units, level and session come
 * through their setters.
 */
package hu.meldalio.futotars.collection.model.plan;

import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingPlanDay;

import java.util.List;

public class TrainingPlanDayDetails extends TrainingPlanDay {

    protected List<TrainingPlanUnit> units;
    protected TrainingPlan.TrainingPlanLevelEnumEnum level;
    protected SessionTracker session;

    public List<TrainingPlanUnit> getUnits() {
        return units;
    }

    public void setUnits(List<TrainingPlanUnit> units) {
        this.units = units;
    }

    /**
     * Adds each unit's positive seconds and positive meters, skipping null or non-positive values.
     * It returns null for a missing unit list, or when seconds and meters both occur, even within
     * one unit. Units of 600 s and 300 s give 900; 600 s and 1000 m give null; an empty list gives
     * 0.
     */
    public Long getTotalAmount() {
        if (units == null) {
            return null;
        }
        Long total = 0L;
        boolean hasSeconds = false;
        boolean hasMeters = false;
        for (TrainingPlanUnit unit : units) {
            if (unit.getNumSeconds() != null && unit.getNumSeconds().intValue() > 0) {
                total = total + unit.getNumSeconds().intValue();
                hasSeconds = true;
            }
            if (unit.getNumMeters() != null && unit.getNumMeters().intValue() > 0) {
                total = total + unit.getNumMeters().intValue();
                hasMeters = true;
            }
        }
        // time based and distance based units cannot be summed up
        if (hasSeconds && hasMeters) {
            return null;
        }
        return total;
    }

    public TrainingPlan.TrainingPlanLevelEnumEnum getLevel() {
        return level;
    }

    public void setLevel(TrainingPlan.TrainingPlanLevelEnumEnum level) {
        this.level = level;
    }

    public SessionTracker getSession() {
        return session;
    }

    public void setSession(SessionTracker session) {
        this.session = session;
    }

    public TrainingPlanDayDetails() {

    }

    public TrainingPlanDayDetails(TrainingPlanDay other) {
        this.setId(other.getId());
        this.setInstructions(other.getInstructions());
        this.setIsRestDay(other.getIsRestDay());
        this.setPosition(other.getPosition());
        this.setTrainingPlanId(other.getTrainingPlanId());
    }

}
