/*
 * Builds Hungarian spoken phrases as lists of raw audio clip resource IDs, which
 * AnnouncementPlayer plays in order. Numbers up to 999 are built from hundreds, tens and ones
 * clips. Distance and duration phrases split their value with FormatUtils and speak each nonzero
 * part followed by a unit clip. Summary, step and feedback phrases place fixed word clips around
 * those. Several methods can return an empty list, which the player treats as a request that has
 * already finished.
 */
package hu.meldalio.futotars.audio;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.util.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hungarian phrase provider.
 */
public class HungarianPhrases extends PhraseProvider {

    /**
     * Indexed by digit minus one, so index 0 holds the clip for digit 1; a zero digit adds no
     * clip.
     */
    protected static final int[] ONES = {
            R.raw.num_1, R.raw.num_2, R.raw.num_3, R.raw.num_4, R.raw.num_5, R.raw.num_6,
            R.raw.num_7, R.raw.num_8, R.raw.num_9};
    /**
     * The first two entries are used only when a nonzero ones digit follows, because exact 10 and
     * 20 take separate clips in numberPhrase.
     */
    protected static final int[] TENS = {
            R.raw.num_1x, R.raw.num_2x, R.raw.num_30, R.raw.num_40, R.raw.num_50, R.raw.num_60,
            R.raw.num_70, R.raw.num_80, R.raw.num_90};
    protected static final int[] HUNDREDS = {
            R.raw.num_100, R.raw.num_200, R.raw.num_300, R.raw.num_400, R.raw.num_500,
            R.raw.num_600, R.raw.num_700, R.raw.num_800, R.raw.num_900};

    @Override
    public List<Integer> numberPhrase(int number) {
        List<Integer> phrase = new ArrayList<>();
        // splitDigits returns null above 999, which gives an empty list, and 0 is also empty
        // because every digit is zero. For example, 125 splits to [1,2,5] and gives num_100,
        // num_2x, num_5, while 110 gives num_100, num_10.
        int[] digits = splitDigits(number);
        if (digits != null) {
            if (digits[0] > 0) {
                phrase.add(HUNDREDS[digits[0] - 1]);
            }
            if (digits[1] > 0) {
                if (digits[1] == 1 && digits[2] == 0) {
                    // 10 is special
                    phrase.add(R.raw.num_10);
                } else if (digits[1] == 2 && digits[2] == 0) {
                    // 20 is special
                    phrase.add(R.raw.num_20);
                } else {
                    phrase.add(TENS[digits[1] - 1]);
                }
            }
            if (digits[2] > 0) {
                phrase.add(ONES[digits[2] - 1]);
            }
        }
        return phrase;
    }

    @Override
    public List<Integer> getGoodRunPhrase() {
        return Collections.singletonList(R.raw.have_a_good_run);
    }

    @Override
    public List<Integer> getPreparePhrase() {
        return Collections.singletonList(R.raw.prepare_for_run_short);
    }

    @Override
    public List<Integer> getSummaryPhrase(int training, long time, float distance, float currentPace, float averagePace) {
        List<Integer> phrase = new ArrayList<>();

        // Training type 1 gets a different opening clip for the time than any other value.
        if (time > 0) {
            if (training == 1) {
                phrase.add(R.raw.your_running_time);
            } else {
                phrase.add(R.raw.ellapsed_time);
            }
            phrase.addAll(durationPhrase(time));
        }

        // A distance of 1 or less is not spoken.
        if (distance > 1) {
            phrase.add(R.raw.distance_covered);
            phrase.addAll(distancePhrase(distance));
        }

        if (currentPace > 0) {
            phrase.add(R.raw.currently);
            // The pace is truncated to a whole number before it is spoken as a duration, and the
            // per-kilometre clip follows it.
            phrase.addAll(durationPhrase((long) currentPace));
            phrase.add(R.raw.minutes_per_km);
        }

        if (averagePace > 0) {
            phrase.add(R.raw.on_average);
            phrase.addAll(durationPhrase((long) averagePace));
            phrase.add(R.raw.minutes_per_km);
        }
        return phrase;
    }

    @Override
    public List<Integer> getStepPhrase(int type, TrainingPlanUnit current, TrainingPlanUnit next) {
        List<Integer> phrase = new ArrayList<>();

        // steps are only announced for type 1
        if (type != 1) {
            return phrase;
        }

        // From the second position on, the step is introduced as the next stage, with a beep first
        // when the following unit has a distance.
        if (current.getPosition() > 1) {
            if (next != null && next.getNumMeters() > 0) {
                phrase.add(R.raw.beep);
            }
            phrase.add(R.raw.next_stage);
        }

        if (current.getNumMeters() > 0) {
            phrase.addAll(distancePhrase(current.getNumMeters()));
        }

        if (current.getNumSeconds() > 0) {
            phrase.addAll(durationPhrase(current.getNumSeconds()));
        }

        // Sport unit types 1 to 5 each add one activity clip after the amount; any other type adds
        // none.
        if (current.getSportUnitTypeId() == 1) {
            phrase.add(R.raw.rest);
        }
        if (current.getSportUnitTypeId() == 2) {
            phrase.add(R.raw.walking);
        }
        if (current.getSportUnitTypeId() == 3) {
            phrase.add(R.raw.slow_running);
        }
        if (current.getSportUnitTypeId() == 4) {
            phrase.add(R.raw.medium_intensity_run);
        }
        if (current.getSportUnitTypeId() == 5) {
            phrase.add(R.raw.fast_running);
        }
        return phrase;
    }

    @Override
    public List<Integer> getFeedbackPhrase(int type, float distance) {
        List<Integer> phrase = new ArrayList<>();
        // At a distance of 1 or less, only type 1 speaks its alternative praise clip; every other
        // type returns an empty list.
        if (distance > 1) {
            if (type == 1) {
                phrase.add(R.raw.good_job);
            } else {
                phrase.add(R.raw.distance_covered);
            }
            phrase.addAll(distancePhrase(distance));
        } else {
            if (type == 1) {
                phrase.add(R.raw.good_job2);
            }
        }
        return phrase;
    }

    @Override
    public List<Integer> getBeepPhrase() {
        return Collections.singletonList(R.raw.beep);
    }

    public List<Integer> distancePhrase(float distance) {
        List<Integer> phrase = new ArrayList<>();
        // parts[0] is spoken with the kilometre clip and parts[1] with the metre clip; a zero part
        // is left out.
        int[] parts = FormatUtils.splitKilometers(distance);
        if (parts[0] > 0) {
            phrase.addAll(numberPhrase(parts[0]));
            phrase.add(R.raw.kilometer);
        }
        if (parts[1] > 0) {
            phrase.addAll(numberPhrase(parts[1]));
            phrase.add(R.raw.meter);
        }
        return phrase;
    }

    public List<Integer> durationPhrase(long duration) {
        List<Integer> phrase = new ArrayList<>();
        // The parts are hours, minutes and seconds in that order; zero parts are skipped, so a
        // duration whose three parts are all zero gives an empty list.
        int[] parts = FormatUtils.splitHms(duration);
        if (parts[0] > 0) {
            phrase.addAll(numberPhrase(parts[0]));
            phrase.add(R.raw.hour);
        }
        if (parts[1] > 0) {
            phrase.addAll(numberPhrase(parts[1]));
            phrase.add(R.raw.minute);
        }
        if (parts[2] > 0) {
            phrase.addAll(numberPhrase(parts[2]));
            phrase.add(R.raw.sec);
        }

        return phrase;
    }

}
