/*
 * Extends a backend plan day unit with its resolved sport unit type object.
 */
package hu.meldalio.futotars.collection.model.plan;

import hu.meldalio.futotarsbackend.model.SportUnitType;
import hu.meldalio.futotarsbackend.model.TrainingPlanDayUnit;

public class TrainingPlanUnit extends TrainingPlanDayUnit {

    private SportUnitType sportUnitType;

    public SportUnitType getSportUnitType() {
        return sportUnitType;
    }

    public void setSportUnitType(SportUnitType sportUnitType) {
        this.sportUnitType = sportUnitType;
    }

    public TrainingPlanUnit() {

    }

    /**
     * Copies the backend unit fields; the sport unit type object is not copied and stays null
     * until set.
     */
    public TrainingPlanUnit(TrainingPlanDayUnit other) {
        this.setId(other.getId());
        this.setNumMeters(other.getNumMeters());
        this.setNumSeconds(other.getNumSeconds());
        this.setPosition(other.getPosition());
        this.setSportUnitTypeId(other.getSportUnitTypeId());
        this.setTrainingPlanDayId(other.getTrainingPlanDayId());
    }

}
