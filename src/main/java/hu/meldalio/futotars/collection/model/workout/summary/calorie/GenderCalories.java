/*
 * Gson-mapped node of the calorie table that ties one gender value to its speed bands;
 * CalorieCalculator matches the gender against the user's and then walks the speed list.
 */
package hu.meldalio.futotars.collection.model.workout.summary.calorie;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import hu.meldalio.futotarsbackend.model.User;

import java.util.ArrayList;
import java.util.List;

public class GenderCalories {

    @Expose
    @SerializedName("genderEnum")
    private User.GenderEnumEnum gender;

    @Expose
    @SerializedName("speedList")
    private List<SpeedCalories> speedList = new ArrayList<>();

    public User.GenderEnumEnum getGender() {
        return gender;
    }

    public List<SpeedCalories> getSpeedList() {
        return speedList;
    }
}
