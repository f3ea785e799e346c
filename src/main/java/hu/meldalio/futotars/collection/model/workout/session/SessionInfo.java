/*
 * Captures a point-in-time view of a live session so it can be passed on as a Parcelable. The
 * capturing constructor takes the tracker's summary and copies its lap, plan and point lists into
 * new lists. While copying, it drops points older than a given timestamp, so a receiver can ask
 * only for points it has not seen yet. The Parcel constructor and writeToParcel must handle the
 * six fields in the same order: state, summary, points, distances, plans, signal.
 */
package hu.meldalio.futotars.collection.model.workout.session;

import android.os.Parcel;
import android.os.Parcelable;

import hu.meldalio.futotars.collection.model.workout.sensor.GPSSignal;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable snapshot of a session's state, summaries and location points
 */
public class SessionInfo implements Parcelable {
    private SessionState state;
    private Summary summary;
    private List<SummaryDistance> distances;
    private List<SummaryPlan> plans;
    private List<LocationPoint> points;
    private GPSSignal signal;

    /**
     * The lists are copied into new ArrayLists, so later adds on the tracker do not show here,
     * while the summary object stays shared with the tracker. If any step throws, the error is
     * logged and fields not yet set stay null. For example, a tracker built from a TrainingSession
     * has null lists, so distances ends up empty and plans and points stay null.
     */
    public SessionInfo(long skipLocationPointsBeforeTimestamp, SessionState sessionState, SessionTracker tracker, GPSSignal gps) {
        try {
            state = sessionState;
            signal = gps;
            summary = tracker.getSessionSummary();

            distances = new ArrayList<SummaryDistance>();
            distances.addAll(tracker.getDistances());

            plans = new ArrayList<SummaryPlan>();
            plans.addAll(tracker.getPlans());

            List<LocationPoint> list = tracker.getPoints();
            LocationPoint[] arrLocations = list.toArray(new LocationPoint[list.size()]);

            points = new ArrayList<LocationPoint>();

            // With a timestamp of 0 every point is kept; with 5000, a point stamped 4999 is
            // dropped and one stamped 5000 is kept.
            for (LocationPoint point : arrLocations) {
                // keep only points from the given timestamp on
                if (point.timestamp >= skipLocationPointsBeforeTimestamp) {
                    points.add(point);
                }
            }

        } catch (Exception ex) {
            AppLogger.logException(ex);
            ex.printStackTrace();
        }
    }

    public SessionState getState() {
        return state;
    }

    public Summary getSummary() {
        return summary;
    }

    public List<LocationPoint> getPoints() {
        return points;
    }

    public List<SummaryPlan> getPlans() {
        return plans;
    }

    /**
     * Reads in exactly the order writeToParcel writes; the lists are created first because
     * readTypedList fills an existing list.
     */
    public SessionInfo(Parcel in) {
        state = (SessionState) in.readParcelable(SessionState.class.getClassLoader());
        summary = (Summary) in.readParcelable(Summary.class.getClassLoader());
        points = new ArrayList<LocationPoint>();
        distances = new ArrayList<SummaryDistance>();
        plans = new ArrayList<SummaryPlan>();
        in.readTypedList(points, LocationPoint.CREATOR);
        in.readTypedList(distances, SummaryDistance.CREATOR);
        in.readTypedList(plans, SummaryPlan.CREATOR);
        signal = (GPSSignal) in.readParcelable(GPSSignal.class.getClassLoader());
    }


    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(state, flags);
        dest.writeParcelable(summary, flags);
        dest.writeTypedList(points);
        dest.writeTypedList(distances);
        dest.writeTypedList(plans);
        dest.writeParcelable(signal, flags);
    }

    public GPSSignal getSignal() {
        return signal;
    }
}
