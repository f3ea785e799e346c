package hu.meldalio.futotars.collection.model.workout.sensor;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.util.FormatUtils;

/**
 * POJO objektum a Location objektumok reprezentalasara.
 * Tarolja az elozo elemet "parent" formaban, amely felhasznalhato a tavolsag,
 * sebesseg es mas metrikak kiszamitasara.
 */
public class LocationPoint implements Parcelable {

    /**
     * Column order of the stored rows. toRow and the String[] constructor use the same indices.
     */
    public final static String[] FIELD_NAMES = {"timestamp", "altitude", "latitude", "longitude", "poi_type"};

    public long index;
    /**
     * Location timestamp
     */
    public long timestamp;
    /**
     * Location position
     */
    public LatLng position;
    /**
     * Location altitude
     */
    public double altitude;
    /**
     * A ponthoz tartozo esemeny tipusa, pl. start, run, pause, resume, stop.
     */
    public String poiType;
    public long elapsedTime;
    /**
     * POI azonosito; 0, ha nincs.
     */
    public long poiId;
    /**
     * Az elozo location pont; null, ha nincs.
     */
    public LocationPoint previous;
    /**
     * Save-time stamps: pendingUpdated while a save is in progress, updated once it is stored.
     */
    public long pendingUpdated;
    public long updated;

    public LocationPoint(long timestamp, LatLng position, double altitude, String poiType) {
        this.timestamp = timestamp;
        this.position = position;
        this.altitude = altitude;
        this.poiType = poiType;
    }

    /**
     * A null location still yields a point. Its time is now, its position stays null and its
     * altitude is 0.
     */
    public LocationPoint(LocationPoint previous, Location location, String poiType) {
        this.previous = previous;
        if (location != null) {
            this.timestamp = location.getTime();
            this.position = new LatLng(location.getLatitude(), location.getLongitude());
            this.altitude = location.getAltitude();
        } else {
            timestamp = System.currentTimeMillis();
        }
        this.poiType = poiType;
    }

    public LocationPoint(LocationPoint previous, long timestamp, LatLng position, double altitude, String poiType) {
        this(timestamp,position,altitude, poiType);
        this.previous = previous;
    }

    /**
     * Expects the FIELD_NAMES order. A null altitude leaves 0, and unparsable numbers throw
     * NumberFormatException.
     */
    public LocationPoint(String[] record) {
        this.timestamp = Long.valueOf(record[0]);

        if (record[1] != null) {
            this.altitude = Double.valueOf(record[1]);
        }

        this.position = new LatLng(Double.valueOf(record[2]), Double.valueOf(record[3]));

        this.poiType = record[4];
    }

    /**
     * previous and index are not parcelled. A restored point therefore has no previous, and its
     * distance, duration, speed and altitude change are all 0.
     */
    protected LocationPoint(Parcel in) {
        this.timestamp = in.readLong();
        this.position = in.readParcelable(LatLng.class.getClassLoader());
        this.altitude = in.readDouble();
        this.poiType = in.readString();
        this.elapsedTime = in.readLong();
        this.poiId = in.readLong();
    }

    /**
     * @return A ket location pont kozotti tavolsag meterben, 0 ha nincs elozo pont.
     */
    public float getDistance() {
        // Returns 0 when there is no previous point or either point has no position.
        if (hasPrevious() && position != null && previous.position != null ) {
            Location location = new Location("current");
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);

            Location prevLocation = new Location("previous");
            prevLocation.setLatitude(previous.position.latitude);
            prevLocation.setLongitude(previous.position.longitude);

            return prevLocation.distanceTo(location);
        }

        return 0;
    }

    /**
     * @return A ket location pont kozotti ido, 0 ha nincs elozo pont.
     */
    public long getDuration() {
        // In milliseconds, since timestamps come from Location.getTime or
        // System.currentTimeMillis.
        return hasPrevious() ? timestamp - previous.timestamp : 0;
    }

    /**
     * A ket location pont kozotti sebesseg a tavolsagbol es az idokulonbsegbol.
     *
     * @return Sebesseg, 0 ha nincs elozo pont.
     */
    public float getSpeed() {
        return hasPrevious() ? FormatUtils.safeRatio(getDuration(), getDistance()) : 0;
    }

    /**
     * Ket point magassaga kozotti kulonbseg.
     *
     * @return A ket location point 'altitude' kulonbsege, 0 ha nincs elozo pont.
     */
    public float getAltitudeChange() {
        return hasPrevious() ? (float) (altitude - previous.altitude) : 0;
    }

    /**
     * @return true, ha van elozo pont.
     */
    public boolean hasPrevious() {
        return previous != null;
    }

    /**
     * Throws if poiType is null.
     */
    public boolean isType(String t) {
        return poiType.equals(t);
    }

    /**
     * @return true, ha a pontnak van POI azonositoja.
     */
    public boolean hasPoi() {
        // Zero and negative ids both count as no POI.
        return poiId > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeParcelable(this.position, flags);
        dest.writeDouble(this.altitude);
        dest.writeString(this.poiType);
        dest.writeLong(this.elapsedTime);
        dest.writeLong(this.poiId);
    }

    public static final Creator<LocationPoint> CREATOR = new Creator<LocationPoint>() {
        @Override
        public LocationPoint createFromParcel(Parcel source) {
            return new LocationPoint(source);
        }

        @Override
        public LocationPoint[] newArray(int size) {
            return new LocationPoint[size];
        }
    };

    /**
     * A missing position is written as 0, 0, which the String[] constructor reads back as
     * LatLng(0, 0). elapsedTime and poiId are not written.
     */
    public Object[] toRow() {
        return new Object[]{
                timestamp,
                altitude,
                position == null ? 0 : position.latitude,
                position == null ? 0 : position.longitude,
                poiType
        };
    }
}
