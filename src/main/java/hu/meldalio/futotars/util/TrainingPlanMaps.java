/*
 * Supplies the lookup tables for showing training plans. For each difficulty level it gives a
 * normal and a dark theme colour, a title and a description. It also maps part ids to icons and
 * converts plan units into part entries. Each map is built fresh on every call, with colours and
 * strings resolved from the given context, so results follow the context's theme and resources.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.content.res.ColorStateList;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Segédefüggvények az edzésterv kijelzéshez
 */
public class TrainingPlanMaps {

    public static Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> getLevelColors(Context context) {
        Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> map = new HashMap<>();
        // NOTRAINING reuses the easy colour, so a plan without training looks like an easy one.
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.NOTRAINING, UiHelper.themeColorStateList(context, R.attr.colorEasy ));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.EASY, UiHelper.themeColorStateList(context, R.attr.colorEasy ));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE, UiHelper.themeColorStateList(context, R.attr.colorMedium ));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED, UiHelper.themeColorStateList(context, R.attr.colorAdvanced ));
        return map;
    }

    public static Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> getLevelDarkColors(Context context) {
        Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> map = new HashMap<>();
        // Same key-to-level pairing as getLevelColors, using the dark variants.
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.NOTRAINING, UiHelper.themeColorStateList(context, R.attr.colorEasyDark ));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.EASY, UiHelper.themeColorStateList(context, R.attr.colorEasyDark ));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE, UiHelper.themeColorStateList(context, R.attr.colorMediumDark ));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED, UiHelper.themeColorStateList(context, R.attr.colorAdvancedDark ));
        return map;
    }

    public static Map<TrainingPlan.TrainingPlanLevelEnumEnum, String> getLevelTitles(Context context) {
        Map<TrainingPlan.TrainingPlanLevelEnumEnum, String> map = new HashMap<>();
        // NOTRAINING shows the easy title here and the easy description in getLevelDescriptions.
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.NOTRAINING, context.getString(R.string.training_plan_easy));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.EASY, context.getString(R.string.training_plan_easy));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE, context.getString(R.string.training_plan_medium));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED, context.getString(R.string.training_plan_advanced));

        return map;
    }

    public static Map<TrainingPlan.TrainingPlanLevelEnumEnum, String> getLevelDescriptions(Context context) {
        Map<TrainingPlan.TrainingPlanLevelEnumEnum, String> map = new HashMap<>();
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.NOTRAINING, context.getString(R.string.training_easy));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.EASY, context.getString(R.string.training_easy));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE, context.getString(R.string.training_medium));
        map.put(TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED, context.getString(R.string.training_advanced));

        return map;
    }

    /**
     * Keys 1 to 5 have icons, with 3, 4 and 5 sharing the running icon; any other key gets null
     * from the map.
     */
    public static Map<Long, Integer> getPartIcons() {
        Map<Long, Integer> icons = new HashMap<>();
        icons.put(1L, R.drawable.weekend);
        icons.put(2L, R.drawable.directions_walk);
        icons.put(3L, R.drawable.directions_run);
        icons.put(4L, R.drawable.directions_run);
        icons.put(5L, R.drawable.directions_run);
        return icons;
    }

    public static TrainingPlanPartEntry[] toPartEntries(List<TrainingPlanUnit> units) {
        // One entry per unit in the same order; an empty list gives an empty array.
        TrainingPlanPartEntry[] entries = new TrainingPlanPartEntry[units.size()];
        for (int i = 0; i < units.size(); i++) {
            TrainingPlanUnit unit = units.get(i);
            // Missing meter or second values become zero, and the last argument is always 0.0F.
            // Because the other branch is 0.0F, the meter count is widened to float. The id is
            // read without a null check.
            TrainingPlanPartEntry entry = new TrainingPlanPartEntry(
                    unit.getId().longValue(),
                    unit.getNumMeters() != null ? unit.getNumMeters().intValue() : 0.0F,
                    unit.getNumSeconds() != null ? FormatUtils.kmToMeters(unit.getNumSeconds().intValue()) : 0L,
                    0.0F
            );
            entries[i] = entry;
        }
        return entries;
    }

}
