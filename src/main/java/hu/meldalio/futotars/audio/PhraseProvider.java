package hu.meldalio.futotars.audio;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;

import java.util.List;

/**
 * Provides phrases to be generated depending on the current training and training plan.
 */
public abstract class PhraseProvider {

    private static PhraseProvider instance;

    protected PhraseProvider() {
    }

    /**
     * Synchronized so concurrent first calls share one instance. The only provider created is
     * HungarianPhrases.
     */
    public static synchronized PhraseProvider getInstance() {
        if (instance == null) {
            instance = new HungarianPhrases();
        }
        return instance;
    }

    /**
     * Splits a value into its digits.
     *
     * @param integer value to split (works for max 999)
     * @return array of hundreds, tens and ones
     */
    protected int[] splitDigits(int integer) {
        // Such values return null, so callers must handle null.
        if (integer > 999) { // unusual case
            return null;
        }
        // E.g. 407 gives {4, 0, 7}. A negative input leaves only a negative ones value, which
        // numberPhrase ignores.
        int hundreds = integer / 100;
        integer -= hundreds * 100;
        int tens = integer / 10;
        int ones = integer - tens * 10;
        return new int[]{hundreds, tens, ones};
    }

    // all these methods return a list of raw resource IDs that MediaPlayer can play
    public abstract List<Integer> numberPhrase(int number);

    public abstract List<Integer> getGoodRunPhrase();

    public abstract List<Integer> getPreparePhrase();

    public abstract List<Integer> getSummaryPhrase(int training, long time, float distance, float currentPace, float averagePace);

    public abstract List<Integer> getStepPhrase(int type, TrainingPlanUnit current, TrainingPlanUnit next);

    public abstract List<Integer> getFeedbackPhrase(int type, float distance);

    public abstract List<Integer> getBeepPhrase();
}
