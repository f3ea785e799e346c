/*
 * Uploads one recorded training session to the backend. loadMeasurements reads the session, its
 * laps and its location points from SQLite and turns them into CSV measurements.
 * uploadTrainingData sends them with saveMeasurements and logs any sync errors; only on an
 * error-free response does it mark laps and locations as synced, both with the same time and in
 * one transaction. The database is opened and closed separately for reading and for marking, so it
 * is not held open during the network call.
 */
package hu.meldalio.futotars.tasks;

import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.api.TrainingSessionApi;
import hu.meldalio.futotarsbackend.model.SaveTrainingSessionMeasurementsResponse;
import hu.meldalio.futotarsbackend.model.TrainingSessionMeasurement;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AddTrainingDataTask {

    /**
     * Every return path gives true: a missing session, an ApiException and a response with errors
     * all end the same way, so the result does not tell whether the upload happened.
     */
    public static boolean uploadTrainingData(long sessionId) {

        TrainingSessionApi api = new TrainingSessionApi();

        AppLogger.logInfo(new Object[] { "AddTrainingDataTask run start" });


        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        List<TrainingSessionMeasurement> measurements;
        try {
            // The finally block closes the database even if loading throws, keeping each open
            // paired with a close.
            measurements = loadMeasurements(db, sessionId);
        } finally {
            DataManager.getInstance().closeDatabase();
        }
        // Null means loadSession found no session, which is treated as nothing to upload.
        if (measurements == null) {
            return true;
        }

        try {

            SaveTrainingSessionMeasurementsResponse response = api.saveMeasurements(sessionId, measurements);

            BackendHelper.logSyncErrors(response);

            // A null response or a non-empty error list leaves the sync markers untouched.
            if (response != null && (response.getErrors() == null || response.getErrors().size() == 0)) {
                db = DataManager.getInstance().openDatabase();
                db.beginTransaction();
                try {
                    TrainingSessionDao dao = DataManager.getInstance().getLocationDao();
                    // Both updates get one timestamp; an exception is logged, and endTransaction
                    // without setTransactionSuccessful rolls back both.
                    long endTime = System.currentTimeMillis();
                    dao.updateLapSync(db, sessionId, endTime);
                    dao.updateLocationSync(db, sessionId, endTime);
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                } finally {
                    db.endTransaction();
                    DataManager.getInstance().closeDatabase();
                }
            }
            AppLogger.logInfo(new Object[] { "AddTrainingDataTask run end" });

        } catch (ApiException ex) {
            // The API call failed, so nothing is written locally.
            AppLogger.logException(ex);
        }
        return true;
    }

    /**
     * Builds the POI measurement only when there is at least one point, stamped with the first
     * point's timestamp; the LAPTIME measurement is always added, stamped with the session start
     * time, and holds only the header line when there are no laps.
     */
    private static List<TrainingSessionMeasurement> loadMeasurements(SQLiteDatabase db, long sessionId) {

        SessionTracker tracker = DataManager.getInstance().getLocationDao().loadSession(db, sessionId);
        if (tracker == null)
            return null;
        SummaryDistance[] laps = DataManager.getInstance().getLocationDao().queryLapDistances(db, sessionId);
        LocationPoint[] points = DataManager.getInstance().getLocationDao().queryLocationPointsForSession(db, sessionId);

        List<TrainingSessionMeasurement> list = new ArrayList<TrainingSessionMeasurement>();

        List<Object[]> pointRows = new ArrayList<>();
        for(LocationPoint entry : points) {
            pointRows.add(entry.toRow());
        }
        // Each point is written through its own toRow under FIELD_NAMES, and GetTrainingDataTask
        // rebuilds it with the LocationPoint row constructor.
        String pointsData = toCsv(LocationPoint.FIELD_NAMES, pointRows);
        TrainingSessionMeasurement trainingSessionMeasurementPoints = new TrainingSessionMeasurement();
        trainingSessionMeasurementPoints.setData(pointsData);
        trainingSessionMeasurementPoints.setTrainingSessionId(sessionId);
        trainingSessionMeasurementPoints.setMeasurementTypeEnum(TrainingSessionMeasurement.MeasurementTypeEnumEnum.POI);
        if (points.length > 0) {
            trainingSessionMeasurementPoints.setStartDatetime(points[0].timestamp);
            list.add(trainingSessionMeasurementPoints);
        }

        // Rows carry running totals, not per-lap values: laps of 300 s/1000 m and 320 s/1000 m
        // give rows 300,1000 and 620,2000. Each lap distance is cut to int before summing, so
        // 999.7 and 1000.6 add up to 1999.
        long durationSum = 0;
        int distanceSum = 0;
        List<Object[]> lapRows = new ArrayList<>();
        for (SummaryDistance lap: laps) {
            durationSum += lap.getTotalTimeSeconds();
            distanceSum += (int) lap.getDistance();
            // Values are positional: total seconds, total meters, lap start, lap stop;
            // GetTrainingDataTask reads indices 0 to 3 in this order.
            lapRows.add(new Object[] { durationSum, distanceSum, lap.getStartTime(), lap.getStopTime() });
        }

        String lapData = toCsv(SummaryDistance.ALL_COLUMNS, lapRows);
        TrainingSessionMeasurement trainingSessionMeasurementLaps = new TrainingSessionMeasurement();
        trainingSessionMeasurementLaps.setData(lapData);
        trainingSessionMeasurementLaps.setTrainingSessionId(sessionId);
        trainingSessionMeasurementLaps.setMeasurementTypeEnum(TrainingSessionMeasurement.MeasurementTypeEnumEnum.LAPTIME);
        trainingSessionMeasurementLaps.setStartDatetime(tracker.getSessionSummary().getStartTime());
        list.add(trainingSessionMeasurementLaps);

        return list;
    }

    /**
     * Writes the header line and then all rows with the library's default CSV settings.
     */
    private static String toCsv(String[] headers, List<Object[]> rows) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(bos);
        com.univocity.parsers.csv.CsvWriter csvWriter = new com.univocity.parsers.csv.CsvWriter(osw, new com.univocity.parsers.csv.CsvWriterSettings());
        csvWriter.writeHeaders(headers);
        csvWriter.writeRowsAndClose(rows);
        // writeRowsAndClose has already flushed the writer into the buffer; the bytes are written
        // and decoded with the platform default charset.
        return bos.toString();
    }
}
