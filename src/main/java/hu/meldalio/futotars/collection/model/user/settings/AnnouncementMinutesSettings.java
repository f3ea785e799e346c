/*
 * Pairs a minute-based announcement frequency value with the lower and upper bounds inherited from
 * RangeSettings.
 */
package hu.meldalio.futotars.collection.model.user.settings;

import hu.meldalio.futotarsbackend.model.Settings;

/**
 * Percben bekert bejelentes informacioinak osszevonasa.
 */
public class AnnouncementMinutesSettings extends RangeSettings {
    private Settings.AnnouncementFrequencyMinutesEnumEnum frequencyMinutes;

    /**
     * The constructor stores both bounds unchanged, without checking that lower is at most upper.
     */
    public AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum frequencyMinutes, int lower, int upper) {
        this.frequencyMinutes = frequencyMinutes;
        setLower(lower);
        setUpper(upper);
    }
}
