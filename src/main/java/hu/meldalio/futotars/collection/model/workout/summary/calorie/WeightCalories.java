/*
 * Gson-mapped weight band: the lowest body weight it covers and its whole-number calories per km;
 * CalorieCalculator picks a band by weight and divides by 1000.
 */
package hu.meldalio.futotars.collection.model.workout.summary.calorie;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WeightCalories {

    @Expose
    @SerializedName("weightFrom")
    private int weightFrom;

    @Expose
    @SerializedName("caloriesPerKm")
    private int caloriesPerKm;

    public int getWeightFrom() {
        return weightFrom;
    }

    public int getCaloriesPerKm() {
        return caloriesPerKm;
    }
}
