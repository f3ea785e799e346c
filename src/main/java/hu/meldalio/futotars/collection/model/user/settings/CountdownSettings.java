/*
 * Pairs a countdown setting value with lower and upper bounds inherited from RangeSettings, which
 * the constructor stores unchanged.
 */
package hu.meldalio.futotars.collection.model.user.settings;

import hu.meldalio.futotarsbackend.model.Settings;

/**
 * Countdown informacioinak osszevonasa
 */
public class CountdownSettings extends RangeSettings {
    private Settings.CountdownEnumEnum countdown;

    public CountdownSettings(Settings.CountdownEnumEnum countdown, int lower, int upper) {
        this.countdown = countdown;
        setLower(lower);
        setUpper(upper);
    }
}
