package hu.meldalio.futotars.collection.model.workout.sensor;

import android.location.Location;

/**
 * Egyszeru Kalman szuro a location ertekek zajszuresere.
 */
public class KalmanLocationFilter {

    /**
     * Folyamat zaja
     */
    private final float qFactor = 1;

    /**
     * Becsult szelesseg
     */
    private double estimatedLatitude;

    /**
     * Becsult hosszusag
     */
    private double estimatedLongitude;

    /**
     * Az utolso meres ideje (ms)
     */
    private long timestamp;

    /**
     * Variancia; negativ, amig nem volt meres.
     */
    private float variance;

    /**
     *  sensibilitas mutato
     */
    private float noise;

    /**
     * Konstruct
     * @param sensibility Szenzor erzekenysegi foka
     */
    public KalmanLocationFilter(float sensibility) {
        this.noise = sensibility;
        // A negative variance marks that no measurement has arrived yet, so update takes the first
        // one as is.
        this.variance = -1;
    } // KalmanLocationFilter()

    /**
     * Filterezi a Location informaciokat.
     *
     * @param location A szurendo szenzor ertek. <br/>
     * @return Szurt location <br/>
     */
    public Location filter(Location location) {
        // Works on a copy, so the caller's location keeps its raw coordinates. Only latitude and
        // longitude are replaced.
        Location result = new Location(location);
        update(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
        result.setLatitude(estimatedLatitude);
        result.setLongitude(estimatedLongitude);
        return result;
    } // filter()

    /**
     * Filter processzt hajt vegre a nyers Location ertekekre mint bemenet.
     *
     * @param latitude Location szerint
     * @param longitude Location szerint
     * @param unNoisyVolume A meres pontossaga.
     * @param timestamp A timestamp az ido, amikor a location tortenik.
     */
    private void update(double latitude, double longitude, float unNoisyVolume, long timestamp) {
        // A pontossag legalabb 1
        if (unNoisyVolume < 1) {
            unNoisyVolume = 1;
        }

        // Elso meres: az ertekek atvetele
        if (variance < 0) {
            this.timestamp = timestamp;
            estimatedLatitude = latitude;
            estimatedLongitude = longitude;
            variance = unNoisyVolume * unNoisyVolume;
        } else {
            // A timestamp equal to or older than the last one adds no uncertainty and leaves the
            // stored time unchanged.
            long timeInterval = timestamp - this.timestamp; // ido intervallum milliseconds
            if (timeInterval > 0) {
                // az eltelt idovel no a bizonytalansag
                variance += timeInterval * noise * noise / 1000;
                this.timestamp = timestamp;
            }

            // Kalman gain K = covarianceGuess / ( covarianceGuess + unNoisyVolume^2 )
            float k = variance / ( variance + unNoisyVolume * unNoisyVolume );

            // becsles frissitese sulyozott atlaggal
            estimatedLatitude += k * (latitude - estimatedLatitude);
            estimatedLongitude += k * (longitude - estimatedLongitude);

            // Hiba kovarianciat Frissiteni
            variance = (1 - k) * variance;
        }
    } // update()
}
