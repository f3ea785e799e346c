/*
 * Gson-mapped speed band, holding the lower speed bound in km/h (JSON "speedKmHFrom") and the
 * weight bands under it; CalorieCalculator turns the bound into a pace threshold.
 */
package hu.meldalio.futotars.collection.model.workout.summary.calorie;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SpeedCalories {

    @Expose
    @SerializedName("speedKmHFrom")
    private int speedFrom;

    @Expose
    @SerializedName("weightList")
    private List<WeightCalories> weightList = new ArrayList<>();

    public int getSpeedFrom() {
        return speedFrom;
    }

    public List<WeightCalories> getWeightList() {
        return weightList;
    }
}
