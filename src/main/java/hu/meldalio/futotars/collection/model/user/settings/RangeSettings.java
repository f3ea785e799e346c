package hu.meldalio.futotars.collection.model.user.settings;

/**
 * bentlevo egy tartomany a ket hatar, ami kozott van az ertek
 */
public class RangeSettings {
    /**
     * Both bounds default to 0, and nothing here checks that lower is not above upper.
     */
    private int upper;
    private int lower;

    public int getUpper() {
        return upper;
    }

    public void setUpper(int upper) {
        this.upper = upper;
    }

    public int getLower() {
        return lower;
    }

    public void setLower(int lower) {
        this.lower = lower;
    }
}
