/*
 * Gson-mapped root of the calorie table: one entry per sport id, each holding per-gender speed and
 * weight bands. loadFromAssets parses the whole bundled JSON array into these objects, and
 * CalorieCalculator keeps the result in a static field, searching it by sport id.
 */
package hu.meldalio.futotars.collection.model.workout.summary.calorie;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SportCalorieTable {

    @Expose
    @SerializedName("sportId")
    private int sportId;

    @Expose
    @SerializedName("genderList")
    private List<GenderCalories> genderList = new ArrayList<>();

    public int getSportId() {
        return sportId;
    }

    public List<GenderCalories> getGenderList() {
        return genderList;
    }

    /**
     * Reads the asset into a buffer sized by available(), decodes it as UTF-8, and lets Gson map
     * the top-level JSON array. On IOException it prints the stack trace and returns null instead
     * of throwing.
     */
    public static SportCalorieTable[] loadFromAssets(Context context) {

        try {
            InputStream is = context.getAssets().open("CalorieConsumption.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            Gson gson = new Gson();
            return gson.fromJson(json, SportCalorieTable[].class);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
