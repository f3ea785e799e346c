/*
 * Builds the result screen around a SessionState and a Summary, either loaded from the database
 * for a given id or created fresh for a manual entry with a negative, time-based id. A fragment
 * chosen by the session kind supplies the summary through SummaryProvider, and the sport spinner
 * pushes its selection back into that fragment. Save and delete write through the location DAO
 * between paired open and close calls on the shared database, then schedule a user-data sync and
 * finish. A broadcast receiver keeps the state's id current when a sync assigns a backend id.
 * Sharing renders the content view into a PNG in the cache directory.
 */
package hu.meldalio.futotars.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.SportTypeAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.dialog.ShareDialog;
import hu.meldalio.futotars.fragments.TrainingResultEditFragment;
import hu.meldalio.futotars.fragments.TrainingResultViewFragment;
import hu.meldalio.futotars.listeners.SummaryProvider;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.tasks.GetTrainingDataTask;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.BitmapRenderer;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The result of one session. Opened with "sessionid" by the training service after a stop
 * ("notsaved") and by the calendar ("is"); with no extras it enters a new manual result. A
 * tracked session is shown read-only (with its map and lap links), a manual one is edited. Save,
 * delete and share act on it; save and delete are synced to the backend.
 */
public class TrainingResultActivity extends BaseActivity implements TrainingResultViewFragment.MapDataState,
        ShareDialog.ShareListener {
    /**
     * Package names used both to check which share sources are installed and to target the share
     * intent.
     */
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String MESSENGER = "com.facebook.orca";

    /**
     * Holds the session id, sport and plan day. The id is negative until the backend assigns one,
     * and the receiver may replace it later.
     */
    private SessionState state;
    /**
     * The loaded session, or null for a new manual entry. It decides the fragment kind, whether
     * delete is shown and the manual flag on save.
     */
    private SessionTracker session;
    /**
     * The shown fragment, asked for the current summary on save and share.
     */
    private SummaryProvider summaryProvider;
    private Spinner sportSelector;
    /**
     * True while a details download runs; it is returned by onInstantStart and is part of
     * onCancel.
     */
    private boolean downloading;
    /**
     * Whether laps or location points exist locally, or were found by the download.
     */
    private boolean hasDetails;
    /** Held here, since the download task holds its callback only weakly. */
    private GetTrainingDataTask.Callback2 detailsCallback;

    /** A sync that gives the open session its backend id moves this screen to that id. */
    private final BroadcastReceiver sessionIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing oldid reads as 0, which never matches here: a loaded session needed a
            // nonzero id, and a new one gets -now.
            if (intent.getLongExtra("oldid", 0L) == state.getSessionId()) {
                long newId = intent.getLongExtra("newid", 0L);
                state.setSessionId(newId);
                // Only the view fragment holds a session id; the edit fragment is created without
                // one.
                if (summaryProvider instanceof TrainingResultViewFragment) {
                    ((TrainingResultViewFragment) summaryProvider).setSessionId(newId);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubScreen = true;
        setContentView(R.layout.activity_training_result);

        long sessionId = getIntent().getLongExtra("sessionid", 0L);
        if (sessionId != 0L) {
            // Each database access is wrapped in an open and close pair, with closeDatabase in
            // finally so a failed load still releases the database.
            SQLiteDatabase db = DataManager.getInstance().openDatabase();
            try {
                session = DataManager.getInstance().getLocationDao().loadSession(db, sessionId);
            } finally {
                DataManager.getInstance().closeDatabase();
            }
        }
        Summary summary;
        // A missing row leaves session null, so an unknown id falls through to a new manual entry
        // with delete hidden.
        if (session != null) {
            state = session.getState();
            summary = session.getSessionSummary();
        } else {
            // A new manual entry: it ends now and lasts nothing until the user sets it.
            long now = System.currentTimeMillis();
            // Negating the current time gives a negative, time-based id that marks the session as
            // never synced; delete and loadDetails both test for that sign.
            state = new SessionState(-now, 1, UserManager.getInstance().getActiveUserProfile());
            summary = new Summary();
            summary.setStartTime(now);
            summary.setStopTime(now);
        }

        Fragment fragment;
        // Only a tracked session gets the read-only view and the details check. Manual sessions,
        // loaded or new, are shown for editing.
        if (session != null && !session.isManualEntry()) {
            fragment = TrainingResultViewFragment.newInstance(state.getSportId(), state.getSessionId(), summary, true);
            loadDetails(summary.getStartTime());
        } else {
            fragment = TrainingResultEditFragment.newInstance(state.getSportId(), summary, state.getTrainingPlanDayId());
        }
        // Both fragment classes are cast to SummaryProvider here, so each must implement it or
        // this line throws.
        summaryProvider = (SummaryProvider) fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "TrainingResult").commit();
        // Registered only once state and summaryProvider exist, because onReceive reads them.
        AppLogger.registerAppReceiver(this, sessionIdReceiver, new IntentFilter("hu.meldalio.futotars.session.update"));

        sportSelector = (Spinner) findViewById(R.id.sport_selector);
        SportTypeAdapter adapter = SportTypeAdapter.create(this, sportSelector);
        sportSelector.setAdapter(adapter);
        // A negative position, meaning the session's sport was not found, falls back to the first
        // entry.
        sportSelector.setSelection(Math.max(0, adapter.getPosition(new SportTypeAdapter.SportType(state.getSportId()))));
        sportSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including the first one the spinner reports after layout,
                // pushes the chosen sport into the fragment.
                summaryProvider.onStateChanged(getSportId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        View deleteButton = findViewById(R.id.deleteButton);
        // Delete is offered only for a session that was loaded from the database.
        deleteButton.setVisibility(session != null ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether the Facebook package is enabled decides the sources the dialog offers,
                // and each source callback below checks it again.
                ShareDialog.newInstance(UiHelper.isPackageEnabled(TrainingResultActivity.this, FACEBOOK),
                        R.string.training_result_share).show(getSupportFragmentManager(), "ShareDialog");
            }
        });
        AnalyticsTracker.getInstance().trackScreen("training result");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(sessionIdReceiver);
        super.onDestroy();
    }

    private int getSportId() {
        // Reads the spinner instead of state, so an unsaved sport change is the one used.
        return ((SportTypeAdapter.SportType) sportSelector.getSelectedItem()).getTypeId();
    }

    /**
     * A tracked session without local laps and points (one synced from another device) gets them
     * from the backend.
     */
    private void loadDetails(long startTime) {
        long sessionId = state.getSessionId();
        TrainingSessionDao dao = DataManager.getInstance().getLocationDao();
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        try {
            // A session has details when it has laps, or at least one point in the full time range
            // from 0 to Long.MAX_VALUE.
            hasDetails = dao.hasLaps(db, sessionId)
                    || dao.queryLocationPoints(db, sessionId, 0L, Long.MAX_VALUE).length > 0;
        } finally {
            DataManager.getInstance().closeDatabase();
        }
        // A negative id was never on the backend, so there is nothing to download for it.
        if (hasDetails || sessionId < 0) {
            return;
        }
        downloading = true;
        detailsCallback = new GetTrainingDataTask.Callback2() {
            @Override
            public void onResult(long trainingSessionId, List<SummaryDistance> laps, List<LocationPoint> poi) {
                // Null or empty lists leave hasDetails false, so onCancel keeps returning true
                // after the download.
                hasDetails = (laps != null && !laps.isEmpty()) || (poi != null && !poi.isEmpty());
                downloading = false;
            }

            @Override
            public void onError(int httpError) {
                downloading = false;
            }
        };
        new GetTrainingDataTask(sessionId, startTime, detailsCallback).execute();
    }

    private void save() {
        // The summary comes from the fragment, so the edits made there are what gets saved.
        Summary summary = summaryProvider.getSummary();
        // The spinner's sport overrides the loaded one before the state is written.
        state.setSportId(getSportId());
        SessionTracker tracker = new SessionTracker(state, summary);
        // A new entry or a loaded manual one stays manual, and a tracked session stays tracked.
        tracker.setManualEntry(session == null || session.isManualEntry());
        if (session != null) {
            // The tracker is built fresh, so a loaded session's comment is copied onto it
            // explicitly.
            tracker.setUserComment(session.getUserComment());
        }
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        try {
            DataManager.getInstance().getLocationDao().saveSession(db, state, tracker);
        } finally {
            DataManager.getInstance().closeDatabase();
        }
        // The sync is scheduled only after the database is closed, and then the screen finishes.
        NetworkGcmTaskService.scheduleUserDataSync(this);
        finish();
    }

    private void delete() {
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        try {
            // A session the backend never had goes at once; a synced one waits for the sync to
            // report its deletion.
            if (state.getSessionId() < 0) {
                DataManager.getInstance().getLocationDao().deleteSessionCascade(db, state.getSessionId());
            } else {
                DataManager.getInstance().getLocationDao().markSessionDeleted(db, state.getSessionId());
            }
        } finally {
            DataManager.getInstance().closeDatabase();
        }
        NetworkGcmTaskService.scheduleUserDataSync(this);
        finish();
    }

    @Override
    public boolean onCancel() {
        // True while a download runs, or when no details exist, for example after a failed or
        // empty download.
        return downloading || !hasDetails;
    }

    @Override
    public boolean onInstantStart() {
        return downloading;
    }

    /** First share source: Facebook, or the image alone when Facebook is not offered. */
    @Override
    public void onFirstSourceSelected() {
        // Without the package, this sends image and text through the chooser, the same as the
        // third source, but it is still logged as facebook.
        share(UiHelper.isPackageEnabled(this, FACEBOOK) ? FACEBOOK : null, true, "facebook");
    }

    /** Second source: Messenger, or the text alone when Facebook is not offered. */
    @Override
    public void onSecondSourceSelected() {
        boolean fb = UiHelper.isPackageEnabled(this, FACEBOOK);
        // This also tests the Facebook package. When it is present, Messenger gets the image and
        // the text. When it is absent, the chooser gets the text alone and the share is logged as
        // text.
        share(fb ? MESSENGER : null, fb, fb ? "messenger" : "text");
    }

    /** Third source: any app, with image and text. */
    @Override
    public void onThirdSourceSelected() {
        share(null, true, "other");
    }

    private void share(String targetPackage, boolean withImage, String network) {
        Summary summary = summaryProvider.getSummary();
        SportTypeAdapter.SportType sportType = (SportTypeAdapter.SportType) sportSelector.getSelectedItem();
        int sport = sportType.getTypeId();
        // Distance is formatted twice: a precise km string for the image, and metersToKm followed
        // by formatDecimal for the text.
        String distance = FormatUtils.formatPreciseKm(summary.getDistance());
        String time = FormatUtils.formatSignedElapsed(summary.getTotalTimeSeconds());
        String text = FormatUtils.formatShareText(sport, this, FormatUtils.formatDecimal(FormatUtils.metersToKm(summary.getDistance())),
                time, FormatUtils.formatPaceOrSpeed(sport, summary.getAvgSpeed()));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        if (withImage) {
            View content = findViewById(R.id.content);
            // A view that is not yet laid out reports size 0, and max(1, ...) keeps createBitmap
            // from throwing.
            Bitmap picture = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
            // The white fill goes under the drawing because an ARGB_8888 bitmap starts
            // transparent.
            picture.eraseColor(Color.WHITE);
            content.draw(new Canvas(picture));
            Bitmap image = BitmapRenderer.composeShareImage(this, picture,
                    sportType.getIconRes(), getString(sportType.getLabelRes()),
                    R.drawable.directions, distance, R.drawable.stopwatch, time);
            // One fixed cache file, overwritten by each share.
            File file = new File(getCacheDir(), "share.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // A failed write ends the share here, before any intent is started or any
                // analytics event is sent.
                return;
            }
            // The file is exposed through the FileProvider authority, so the receiving app can
            // read it with the granted read flag.
            Uri uri = FileProvider.getUriForFile(this, "hu.meldalio.futotars.fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The type switches to image/png while EXTRA_TEXT stays, so the receiving app gets
            // both.
            intent.setType("image/png");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
            startActivity(intent);
        } else {
            // With no target package, the chooser lists every app that accepts the intent.
            startActivity(Intent.createChooser(intent, getString(R.string.training_result_share)));
        }
        // Logged right after the start, not when the share completes; network names the chosen
        // source.
        AnalyticsTracker.getInstance().trackSocial(network, "share");
    }
}
