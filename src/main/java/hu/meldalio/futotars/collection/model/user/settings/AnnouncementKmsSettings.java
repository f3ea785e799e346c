/*
 * Bundles a kilometre-based announcement frequency value with the lower and upper bounds it
 * inherits from RangeSettings.
 */
package hu.meldalio.futotars.collection.model.user.settings;

import hu.meldalio.futotarsbackend.model.Settings;

/**
 * KM-ben bekert bejelentes informacioinak osszevonasa.
 */
public class AnnouncementKmsSettings extends RangeSettings {
    private Settings.AnnouncementFrequencyKmsEnumEnum frequencyKms;

    /**
     * The bounds are stored as given, and nothing checks that lower is at most upper.
     */
    public AnnouncementKmsSettings(Settings.AnnouncementFrequencyKmsEnumEnum frequencyKms, int lower, int upper) {
        this.frequencyKms = frequencyKms;
        super.setLower(lower);
        super.setUpper(upper);
    }
}
