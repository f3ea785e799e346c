/*
 * Shows a workout in progress. It reads a SessionState from the launching intent, loads the plan
 * day and its units when the state names one, and builds a header, tab bar, pager, bottom bar and
 * control bar. Each resume connects a TrainingServiceManager, acts on the state it reports, and
 * starts a one-second timer that calls refreshSummary on the UI thread. refreshSummary pulls a
 * SessionInfo and fills the bars with distance, time, pace and calories. Countdown callbacks drive
 * a dialog before the start, and onPause cancels the timer and disconnects; sessionState and
 * lastLocation are replaced on each refresh.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.SessionPagerAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionInfo;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.dialog.CountdownDialog;
import hu.meldalio.futotars.services.BackgroundServiceManager;
import hu.meldalio.futotars.services.TrainingServiceManager;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.ResizeAnimator;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.ui.views.SessionAppBarView;
import hu.meldalio.futotars.ui.views.SessionBottomBarView;
import hu.meldalio.futotars.ui.views.SessionControlBarView;
import hu.meldalio.futotars.ui.views.SessionSecondaryAppBarView;
import hu.meldalio.futotars.ui.views.SessionTabBarView;

import java.util.Timer;
import java.util.TimerTask;

public class SessionActivity extends BaseActivity implements CountdownDialog.CountdownListener, BackgroundServiceManager.CountdownListener {

    /**
     * Starts as the parcelable "state" extra and is replaced by the state in each SessionInfo that
     * refreshSummary receives.
     */
    private SessionState sessionState;
    /**
     * Null unless the starting state has a nonzero plan day id; then it holds that day with its
     * units loaded in onCreate.
     */
    private TrainingPlanDayDetails plan;

    private TrainingServiceManager sessionServiceClient;
    private BackgroundServiceManager sessionTracker;

    /**
     * Last point returned by the stats fragment; its timestamp, or 0 before any point, is what the
     * next getSessionInfo call receives.
     */
    private LocationPoint lastLocation;

    /**
     * Non-null only between onResume and disconnectServices; the null check in onResume keeps a
     * second resume from scheduling a second timer.
     */
    private Timer refreshTimer;

    LinearLayout headerLayout;
    /**
     * Pixel heights read once in onCreate and used as targets when the header is resized for tab
     * changes and map button taps.
     */
    int appBarHeight;
    int tabBarHeight;
    SessionAppBarView appBar;
    SessionTabBarView tabBar;
    SessionSecondaryAppBarView secondaryAppBar;
    ViewPager bodyPager;
    SessionBottomBarView bottomBar;
    FloatingActionButton mapFab;
    SessionControlBarView controlBar;
    SessionPagerAdapter pagerAdapter;
    ResizeAnimator appBarAnimator;

    private CountdownDialog counterDialog;
    /**
     * Set once the countdown dialog has been shown and never reset, so showCounter shows it at
     * most once per activity instance.
     */
    private boolean counterShown = false;

    /**
     * True between onPause and onResumeFragments; while it is true and the dialog is not yet up,
     * showCounter neither shows the dialog nor updates the count.
     */
    private boolean paused = false;

    /**
     * Both conditions are needed: a nonzero plan day id and a plan that the lookup in onCreate
     * actually returned.
     */
    private boolean hasActivePlan() {
        return sessionState.getTrainingPlanDayId() != 0 && plan != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarColor(this, R.attr.themeColorPrimary);
        // The caller must supply a "state" extra; every later step reads it without a null check.
        sessionState = getIntent().getParcelableExtra("state");
        if (sessionState.getTrainingPlanDayId() != 0) {
            plan = DataManager.getInstance().getStatsDao().findPlanDayById(sessionState.getTrainingPlanDayId());
            // Attaches the plan's units, looked up by the plan's own id, to the plan day object.
            plan.setUnits(DataManager.getInstance().getStatsDao().findUnitsByDay(plan.getId()));
        }
        sessionServiceClient = new TrainingServiceManager(this, sessionState);
        sessionTracker = new BackgroundServiceManager(this);

        isSubScreen = true;

        setContentView(R.layout.activity_session);

        appBarHeight = getResources().getDimensionPixelSize(R.dimen.training_appbar_size);
        tabBarHeight = getResources().getDimensionPixelSize(R.dimen.training_appTabBar_size);

        headerLayout = (LinearLayout) findViewById(R.id.header);
        appBar = (SessionAppBarView) findViewById(R.id.appBar);
        tabBar = (SessionTabBarView) findViewById(R.id.tabBar);
        secondaryAppBar = (SessionSecondaryAppBarView) findViewById(R.id.secondaryAppBar);
        // avgLabel is the average pace or speed label for the sport; when it is the average-speed
        // label the current-value unit shows speed, otherwise pace.
        int avgLabel = FormatUtils.getPaceOrSpeedLabelRes(sessionState.getSportId());
        secondaryAppBar.setPaceUnitText(getString(avgLabel == R.string.unit_speed_avg ? R.string.unit_speed : R.string.unit_pace));
        ((TextView) secondaryAppBar.findViewById(R.id.avgPaceUnitTV)).setText(avgLabel);
        bodyPager = (ViewPager) findViewById(R.id.bodyPager);
        bottomBar = (SessionBottomBarView) findViewById(R.id.bottomBar);
        mapFab = (FloatingActionButton) findViewById(R.id.mapFAB);
        appBar.setMapFab(mapFab);
        controlBar = (SessionControlBarView) findViewById(R.id.controlBar);

        counterDialog = new CountdownDialog();

        appBarAnimator = new ResizeAnimator(true, appBar);

        tabBar.setListener(new SessionTabBarView.TabListener() {
            @Override
            public void onTabSelected(int position) {
                // Reselecting the page already shown does nothing, so the header is not animated
                // again.
                if (bodyPager.getCurrentItem() == position) return;
                // Page 0 calls resize with the tab bar height and hides the map button; every
                // other page calls animateCollapse with the same height and shows the button.
                if (position == 0) {
                    appBarAnimator.resize(headerLayout, tabBarHeight, false);
                    mapFab.setVisibility(View.GONE);
                } else {
                    appBarAnimator.animateCollapse(headerLayout, tabBarHeight);
                    mapFab.setVisibility(View.VISIBLE);
                }
                bodyPager.setCurrentItem(position);
            }
        });
        pagerAdapter = new SessionPagerAdapter(getSupportFragmentManager(), sessionState);
        bodyPager.setAdapter(pagerAdapter);

        // Consuming every touch blocks swiping, so pages change only through the tab bar or the
        // setCurrentItem calls in code.
        bodyPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mapFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the header back to the full app bar height read in onCreate.
                appBarAnimator.animateHeight(headerLayout, appBarHeight);
            }
        });
        controlBar.setListener(new SessionControlBarView.ControlListener() {
            @Override
            public void onPlay() {
                sessionServiceClient.pause();
            }

            @Override
            public void onPause() {
                sessionServiceClient.start();
            }

            @Override
            public void onStop() {
                // Stopping the session also runs disconnectServices, which cancels the refresh
                // timer so no further summaries are requested.
                sessionServiceClient.stop();
                disconnectServices();
            }
        });

        // With a plan the app bar is fixed and collapsed, tabs are shown with page 1 active and
        // the bottom bar's second part is visible; without one the bar is expanded, tabs and the
        // second part are hidden, and page 1 is still the page shown.
        if (hasActivePlan()) {
            appBar.setFixed(true);
            appBar.applyCollapsedLayout();
            appBar.showMapIcon();
            tabBar.setVisibility(View.VISIBLE);
            tabBar.setActiveTab(1);
            bodyPager.setCurrentItem(1);
            bottomBar.setSecondPartVisibility(View.VISIBLE);
        } else {
            appBar.setFixed(false);
            appBar.applyExpandedLayout();
            tabBar.setVisibility(View.GONE);
            bodyPager.setCurrentItem(1);
            bottomBar.setSecondPartVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        paused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback runs once the service is connected and branches on its state: -1 and 3
        // close the screen, 1 and 2 settle the countdown through stopTracking(true), and 0 binds
        // the background tracker and draws a first summary; any other value does nothing.
        sessionServiceClient.connect(this, new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo("Connected to service");
                switch (sessionServiceClient.getState()) {
                    case -1:
                        AppLogger.logInfo("Service bind", " state error so SessionActivity finish");
                        finish();
                        break;
                    case 1:
                        stopTracking(true);
                        break;
                    case 2:
                        stopTracking(true);
                        break;
                    case 3:
                        AppLogger.logInfo("Service bind", " state stopped so SessionActivity finish");
                        finish();
                        break;
                    case 0:
                        sessionTracker.bind(SessionActivity.this, sessionState);
                        refreshSummary();
                        break;
                }
            }
        });
        // Runs at once and then every 1000 ms; TimerTask runs on a background thread, so the work
        // is posted to the UI thread because refreshSummary updates views.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSummary();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before disconnecting, so a countdown tick arriving while paused does not
        // try to show the dialog.
        paused = true;
        disconnectServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the tracker in every case; disconnectServices unbinds it only once tracking has
        // started.
        sessionTracker.unbind(this);
    }

    @Override
    public void onBackPressed() {
        // Don't use back.
    }

    @Override
    public void onTick(Integer count) {
        // A count of 0 ends the countdown through stopTracking(false), which skips the extra tick;
        // null or any other count goes to showCounter.
        if (count != null && count == 0) {
            stopTracking(false);
        } else {
            showCounter(count);
        }
    }

    @Override
    public void onCancel() {
        stopTracking(true);
        sessionServiceClient.stop();
        finish();
    }

    @Override
    public void onInstantStart() {
        stopTracking(true);
        sessionServiceClient.start();
    }

    /**
     * When the dialog is already added the count is simply updated. Example: a tick of 5 arriving
     * while paused before the dialog has appeared is dropped, and the next tick after resume shows
     * the dialog with its own value.
     */
    private synchronized void showCounter(Integer count) {
        boolean updateCount = true;
        if (!counterDialog.isAdded() && !counterShown) {
            if (!paused) {
                counterShown = true;
                counterDialog.show(getSupportFragmentManager(), "CounterDialogFragment");
            } else {
                updateCount = false;
            }
        }
        if (updateCount && count != null) {
            counterDialog.updateCount(count);
        }
    }

    /**
     * With tick set the tracker's tick runs before it is marked started; every path then dismisses
     * the countdown dialog if it is added, using dismissAllowingStateLoss so the dismissal is
     * allowed after the activity state has been saved.
     */
    private void stopTracking(boolean tick) {
        if (tick) {
            sessionTracker.tick();
        }
        sessionTracker.setStarted(this, true);
        if (counterDialog.isAdded()) {
            counterDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Public teardown shared by the stop control and onPause: disconnect the session service,
     * cancel and clear the timer so onResume can create a new one, and unbind the tracker only if
     * it has started.
     */
    public void disconnectServices() {
        sessionServiceClient.disconnect(this);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (sessionTracker.isStarted()) {
            sessionTracker.unbind(this);
        }
    }

    /**
     * Synchronized on the activity, like showCounter. Returns early, changing nothing, when no
     * info or no state comes back.
     */
    private synchronized void refreshSummary() {
        final long lastPointTimestamp = lastLocation != null ? lastLocation.timestamp : 0;
        final SessionInfo sessionInfo = sessionServiceClient.getSessionInfo(lastPointTimestamp);
        if (sessionInfo == null || sessionInfo.getState() == null) {
            return;
        }
        sessionState = sessionInfo.getState();
        controlBar.setPlaying(sessionState.isPaused());
        // The stats fragment appends the new points and returns the point whose timestamp the next
        // request uses.
        lastLocation = pagerAdapter.getStatsFragment().appendLocationPoints(sessionState.getSessionId(), sessionInfo.getPoints());
        appBar.setSignalStrength(sessionInfo.getSignal().getLevel());
        secondaryAppBar.setPaceText(FormatUtils.formatPaceOrSpeed(sessionState.getSportId(), sessionInfo.getSummary().getSpeed()));
        secondaryAppBar.setAvgPaceText(FormatUtils.formatPaceOrSpeed(sessionState.getSportId(), sessionInfo.getSummary().getAvgSpeed()));
        // hasPlan turns true only when the newest plan summary has a plan part; otherwise the
        // default layout at the end is drawn.
        boolean hasPlan = false;
        if (sessionInfo.getPlans() != null && sessionInfo.getPlans().size() > 0) {
            if (sessionState.isRunning()) {
                // The map receives the plan summaries only while the session is running.
                pagerAdapter.getMapFragment().setSummaries(sessionInfo.getPlans());
            }
            // Only the last summary in the list drives the labels.
            SummaryPlan summaryPlan = sessionInfo.getPlans().get(sessionInfo.getPlans().size() - 1);
            if (summaryPlan.getPlanPart() != null) {
                hasPlan = true;
                // The distance, duration and elevation-gain checks are separate ifs, so when a
                // part reports more than one, the later branch's texts overwrite the earlier ones.
                if (summaryPlan.getPlanPart().hasDistance()) {//distance
                    if (hasActivePlan()) {
                        appBar.setText(FormatUtils.formatPreciseKm(sessionInfo.getSummary().getDistance()));
                        appBar.setIconResource(R.drawable.directions);
                        bottomBar.setFirstLabelText(FormatUtils.formatSignedElapsed(sessionState.getTotalTime()));
                        bottomBar.setFirstIconResource(R.drawable.stopwatch);
                        // plan is non-null whenever hasActivePlan is true, so the target is
                        // whatever getTotalAmount returns; a null total hides the second part.
                        Long targetDistance = plan == null ? null : plan.getTotalAmount();
                        if (targetDistance == null) {
                            bottomBar.setSecondPartVisibility(View.GONE);
                        } else {
                            bottomBar.setSecondPartVisibility(View.VISIBLE);
                            // Remaining distance is target minus distance covered; for example, a
                            // target of 10000 with 4200 covered formats 5800.
                            bottomBar.setSecondLabelText(FormatUtils.formatPreciseKm(targetDistance - sessionInfo.getSummary().getDistance()));
                            bottomBar.setSecondIconResource(R.drawable.beenhere);
                        }
                    } else {
                        // Without an active plan the app bar shows the summary plan's own
                        // remaining distance instead of the distance covered.
                        appBar.setText(FormatUtils.formatPreciseKm(summaryPlan.getRemainingDistance()));
                        appBar.setIconResource(R.drawable.directions);
                        bottomBar.setFirstLabelText(FormatUtils.formatSignedElapsed(sessionState.getTotalTime()));
                        bottomBar.setFirstIconResource(R.drawable.stopwatch);
                    }
                    secondaryAppBar.setCustomText(FormatUtils.formatKcal(sessionInfo.getSummary().getCalories()));
                    secondaryAppBar.setCustomIconResource(R.drawable.calories_trending);
                }
                if (summaryPlan.getPlanPart().hasDuration()) {//time
                    // pauseStartTs is the current time while running and 0 otherwise; it is passed
                    // to getRemainingTimeSeconds.
                    long pauseStartTs = sessionState.isRunning() ? System.currentTimeMillis() : 0;
                    if (hasActivePlan()) {
                        appBar.setText(FormatUtils.formatPreciseKm(sessionInfo.getSummary().getDistance()));
                        appBar.setIconResource(R.drawable.directions);
                        bottomBar.setFirstLabelText(FormatUtils.formatSignedElapsed(sessionState.getTotalTime()));
                        bottomBar.setFirstIconResource(R.drawable.stopwatch);
                        Long targetTime = plan == null ? null : plan.getTotalAmount();
                        if (targetTime == null) {
                            bottomBar.setSecondPartVisibility(View.GONE);
                        } else {
                            bottomBar.setSecondPartVisibility(View.VISIBLE);
                            // The difference goes negative once total time passes the target and
                            // is passed as is to formatSignedElapsed.
                            bottomBar.setSecondLabelText(FormatUtils.formatSignedElapsed(targetTime - sessionState.getTotalTime()));
                            bottomBar.setSecondIconResource(R.drawable.beenhere);
                        }
                    } else {
                        // Without an active plan the app bar counts down the plan part's remaining
                        // time, and the distance moves to the bottom bar.
                        appBar.setText(FormatUtils.formatSignedElapsed(summaryPlan.getRemainingTimeSeconds(pauseStartTs)));
                        appBar.setIconResource(R.drawable.stopwatch);
                        bottomBar.setFirstLabelText(FormatUtils.formatPreciseKm(sessionInfo.getSummary().getDistance()));
                        bottomBar.setFirstIconResource(R.drawable.directions);
                    }
                    secondaryAppBar.setCustomText(FormatUtils.formatKcal(sessionInfo.getSummary().getCalories()));
                    secondaryAppBar.setCustomIconResource(R.drawable.calories_trending);
                }
                // This branch puts the plan part's remaining calories in the app bar and moves
                // distance into the secondary bar's custom slot.
                if (summaryPlan.getPlanPart().hasElevationGain()) {//calories
                    appBar.setText(FormatUtils.formatKcal(summaryPlan.getRemainingCalories()));
                    appBar.setIconResource(R.drawable.calories_trending);

                    secondaryAppBar.setCustomText(FormatUtils.formatPreciseKm(sessionInfo.getSummary().getDistance()));
                    secondaryAppBar.setCustomIconResource(R.drawable.directions);
                    bottomBar.setFirstLabelText(FormatUtils.formatSignedElapsed(sessionState.getTotalTime()));
                    bottomBar.setFirstIconResource(R.drawable.stopwatch);
                }
            }
        }
        // Default layout with no plan part: distance covered on top, calories in the secondary
        // bar, total time below.
        if (!hasPlan) {
            appBar.setText(FormatUtils.formatPreciseKm(sessionInfo.getSummary().getDistance()));
            appBar.setIconResource(R.drawable.directions);
            secondaryAppBar.setCustomText(FormatUtils.formatKcal(sessionInfo.getSummary().getCalories()));
            secondaryAppBar.setCustomIconResource(R.drawable.calories_trending);
            bottomBar.setFirstLabelText(FormatUtils.formatSignedElapsed(sessionState.getTotalTime()));
            bottomBar.setFirstIconResource(R.drawable.stopwatch);
        }
    }

}
