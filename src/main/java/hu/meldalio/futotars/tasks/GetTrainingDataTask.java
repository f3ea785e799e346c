/*
 * Downloads a session's measurements from the backend and rebuilds local laps and location points.
 * execute starts an async request; on success handleResult parses each measurement's CSV, turning
 * POI rows into LocationPoints and LAPTIME rows into per-lap SummaryDistance objects. It then
 * saves everything in one transaction and passes the lists to Callback2.onResult. The callback is
 * held weakly, so a collected callback is skipped while the data is still saved.
 */
package hu.meldalio.futotars.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.univocity.parsers.common.TextParsingException;
import com.univocity.parsers.common.processor.RowListProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotarsbackend.ApiCallback;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.api.TrainingSessionApi;
import hu.meldalio.futotarsbackend.model.TrainingSessionMeasurement;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetTrainingDataTask {

    /**
     * A weak reference so a pending request does not keep the caller alive.
     */
    private WeakReference<Callback2> callbackRef;

    private long trainingSessionId;
    /**
     * Milliseconds; used only when laps arrive in the summary-only format, as the first lap's
     * start.
     */
    private long startTime;

    public GetTrainingDataTask(long trainingSessionId, long startTime, Callback2 callback) {
        this.trainingSessionId = trainingSessionId;
        this.startTime = startTime;
        callbackRef = new WeakReference<>(callback);
    }

    public void execute() {

        AppLogger.logInfo(new Object[] { "GetTrainingDataTask run start" });

        TrainingSessionApi api = new TrainingSessionApi();

        try {
            // Returns once the request is started; results arrive through the callback below.
            api.getMeasurementsAsync(trainingSessionId, new ApiCallback<List<TrainingSessionMeasurement>>() {
                @Override
                public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                    AppLogger.logInfo(new Object[] { "GetTrainingDataTask run error" });

                    if (callbackRef.get() != null) {
                        // Passes the HTTP status code from the failed call.
                        callbackRef.get().onError(i);
                    }
                }

                @Override
                public void onSuccess(List<TrainingSessionMeasurement> trainingSessionMeasurements, int i, Map<String, List<String>> map) {

                    handleResult(trainingSessionMeasurements);
                }

                @Override
                public void onUploadProgress(long l, long l1, boolean b) {

                }

                @Override
                public void onDownloadProgress(long l, long l1, boolean b) {

                }
            });


        } catch (ApiException e) {
            // A failure to start the request is only logged; the callback is not told.
            AppLogger.logException(e);
        }
    }

    private void handleResult(List<TrainingSessionMeasurement> trainingSessionMeasurements) {

        AppLogger.logInfo(new Object[] { "GetTrainingDataTask handleResult" });

        // The running sums below sit outside the loop, so they carry over between LAPTIME
        // measurements; only the fallback path resets them.
        List<SummaryDistance> laps = new ArrayList<>();
        List<LocationPoint> pois = new ArrayList<>();

        long durationSum = 0;
        int distanceSum = 0;

        for (TrainingSessionMeasurement measuremant: trainingSessionMeasurements) {
            switch (measuremant.getMeasurementTypeEnum()) {

                case POI: {

                    // Each row goes to the LocationPoint row constructor, the reverse of the toRow
                    // used for upload.
                    for(String[] row: parseMeasurement(LocationPoint.FIELD_NAMES, measuremant.getData())) {
                        LocationPoint point = new LocationPoint(row);
                        pois.add(point);
                    }

                } break;

                case LAPTIME: {
                    boolean detailersLapsParsed = false;
                    try {

                        //-- trying to parse detailed laps
                        for(String[] row: parseMeasurement(SummaryDistance.ALL_COLUMNS, measuremant.getData())) {

                            // Per-lap values are differences of running totals: rows 300,1000 and
                            // 620,2000 give laps of 300 s/1000 m and 320 s/1000 m, with start and
                            // stop taken from the row.
                            long accumulatedDuration = Long.valueOf(row[0]);
                            int distance = Integer.valueOf(row[1]);

                            SummaryDistance lap = new SummaryDistance(
                                    accumulatedDuration - durationSum,
                                    distance - distanceSum,
                                    Long.valueOf(row[2]),
                                    Long.valueOf(row[3]));

                            laps.add(lap);

                            durationSum = accumulatedDuration;
                            distanceSum = distance;
                        }

                        // Reached only when the whole CSV parsed under the detailed columns.
                        detailersLapsParsed = true;

                    } catch (TextParsingException e) {
                    }

                    // parseMeasurement returns rows only after a full parse, so a
                    // TextParsingException above adds no laps from this measurement.
                    long start = startTime;

                    // Falls back only when detailed parsing failed and no laps exist from any
                    // measurement; the reset sums restart the totals from zero.
                    if (!detailersLapsParsed && laps.size() == 0) {
                        laps.clear();
                        durationSum = 0;
                        distanceSum = 0;
                        for (String[] row : parseMeasurement(SummaryDistance.SUMMARY_COLUMNS, measuremant.getData())) {

                            long accumulatedDuration = Long.valueOf(row[0]);
                            int distance = Integer.valueOf(row[1]);

                            // Lap times are made up from startTime: each lap ends its length in
                            // seconds times 1000 after its start, and the next starts there. Start
                            // 1,000,000 with rows 300 and 620 gives 1,000,000 to 1,300,000 and
                            // 1,300,000 to 1,620,000.
                            long end = start + (accumulatedDuration - durationSum) * 1000L;
                            // A zero-length lap is shifted to start 1 ms later and end 2 ms later,
                            // so start and stop differ; 1,000,000 becomes 1,000,001 to 1,000,002,
                            // and the next lap starts at 1,000,002.
                            if (start == end) {
                                start = start + 1L;
                                end = end + 2L;
                            }

                            SummaryDistance lap = new SummaryDistance(
                                    accumulatedDuration - durationSum,
                                    distance - distanceSum,
                                    start,
                                    end);

                            laps.add(lap);

                            durationSum = accumulatedDuration;
                            distanceSum = distance;
                            start = end;
                        }
                    }

                } break;
            }
        }

        AppLogger.logInfo(new Object[] { "GetTrainingDataTask result: laps: " + laps.size() + ", poi: " + pois.size() });

        // The outer try covers failures in opening the database or beginning the transaction;
        // closeDatabase runs whatever happens.
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            try {
                TrainingSessionDao dao = DataManager.getInstance().getLocationDao();

                // All laps are saved before all points, in one transaction.
                for (SummaryDistance savedLap: laps) {
                    dao.saveLap(db, trainingSessionId, savedLap);
                }
                for (LocationPoint savedPoi: pois) {
                    dao.saveLocationPoint(db, trainingSessionId, savedPoi);
                }

                db.setTransactionSuccessful();
            } catch(Exception ex) {
                // Logged and rolled back; execution goes on to the callback.
                AppLogger.logException(ex);
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
            ex.printStackTrace();
        } finally {
            DataManager.getInstance().closeDatabase();
        }

        // Reached after the database work whether or not the transaction committed, with the
        // parsed lists.
        if (callbackRef.get() != null) {
            callbackRef.get().onResult(trainingSessionId, laps, pois);
        }

        AppLogger.logInfo(new Object[] { "GetTrainingDataTask run success" });
    }

    /**
     * Returns the data rows of one CSV measurement as string arrays.
     */
    private List<String[]> parseMeasurement(String[] headers, String csv) {

        CsvParserSettings csvSettings = new CsvParserSettings();
        // Detection accepts whatever line separator the CSV uses.
        csvSettings.setLineSeparatorDetectionEnabled(true);

        // Collects every row in memory and hands them back only after parse has finished.
        RowListProcessor collector = new RowListProcessor();
        csvSettings.setProcessor(collector);
        // Header extraction consumes the CSV's first line as its header, so only data lines come
        // back as rows.
        csvSettings.setHeaderExtractionEnabled(true);
        csvSettings.setHeaders(headers);

        CsvParser csvReader = new CsvParser(csvSettings);
        StringReader sr = new StringReader(csv);

        csvReader.parse(sr);

        return collector.getRows();
    }


    /**
     * Receives the session id with the rebuilt laps and points, or the HTTP status code on
     * failure.
     */
    public interface Callback2 {
        void onResult(long trainingSessionId, List<SummaryDistance> laps, List<LocationPoint> poi);
        void onError(int httpError);
    }
}
