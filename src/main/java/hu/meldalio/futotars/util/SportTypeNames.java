/*
 * Maps sport type codes 1 to 4 to their display string resource ids.
 */
package hu.meldalio.futotars.util;

import hdopen.vivicitta.R;

import java.util.HashMap;
import java.util.Map;

public class SportTypeNames {
    private static Map<Integer, Integer> sportTypeStringIds = new HashMap<>();
    static {
        sportTypeStringIds.put(1, R.string.sport_type_run);
        sportTypeStringIds.put(2, R.string.sport_type_cycle);
        sportTypeStringIds.put(3, R.string.sport_type_walk);
        sportTypeStringIds.put(4, R.string.sport_type_other);
    }

    public static int getSportTypeStringId(int sportType) {
        // Any other code finds no entry, and unboxing the missing value throws a
        // NullPointerException.
        return sportTypeStringIds.get(sportType);
    }
}
