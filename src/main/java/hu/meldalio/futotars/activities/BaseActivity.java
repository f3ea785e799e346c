/*
 * Base activity for the app's screens: it applies the shared theme and font, builds the navigation
 * drawer and toolbar, and sends drawer choices to other screens. onCreate sets the theme, loads
 * the user's training totals and may jump to SessionActivity when an interrupted session is found
 * while TrainingService is still running. onPostCreate then wires the drawer header and the
 * toolbar, so subclasses must call setContentView in their own onCreate and must set isSubScreen,
 * isCloseMode and hideToolbar before onPostCreate runs. onResume redirects to onboarding or
 * sign-in when needed and refreshes the drawer header. Navigation goes through launchActivity,
 * replaceScreen and replaceScreenAndFinish, which all use a fade transition.
 */
package hu.meldalio.futotars.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.BaseApplication;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.WorkoutMetrics;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.common.HockeyActivity;
import hu.meldalio.futotars.services.TrainingService;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.PlayServicesDialogs;
import hu.meldalio.futotars.util.RokoTracker;
import hu.meldalio.futotars.util.UiHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends HockeyActivity {

    /**
     * Loaded from assets in the first onCreate and shared by every subclass; setupToolbar applies
     * it to the toolbar's text views.
     */
    protected static Typeface typeface;

    /**
     * Static, so a change made by changeTheme holds for every activity created afterwards; running
     * activities keep their theme because setTheme only runs in onCreate.
     */
    protected static int themeResId = R.style.Theme_Telekom;

    /**
     * Training count and total distance for the active user, loaded in onCreate and shown in the
     * drawer header by onInstantStart; while it is null the header's count fields are not written.
     */
    protected WorkoutMetrics trainingSummary;

    /**
     * Set by subclasses before onPostCreate. It picks the back icon, locks the drawer closed and
     * makes the home button finish the screen; it also skips the onboarding and sign-in checks in
     * onResume.
     */
    protected boolean isSubScreen;

    /**
     * Close mode shows a close icon and sends home presses to onCloseRequested instead of opening
     * the drawer; it only applies when isSubScreen is false, because that flag is checked first.
     */
    protected boolean isCloseMode;

    /**
     * Hides the toolbar, but the toolbar is still installed as the support action bar.
     */
    protected boolean hideToolbar;

    /**
     * Created in onCreate; selectDrawerItem posts the delayed drawer action on it, so it must
     * exist before any drawer item is picked.
     */
    protected Handler handler;

    /**
     * The Play Services error dialog from the last resume, passed back to PlayServicesDialogs on
     * the next resume.
     */
    private Dialog dialog;

    /**
     * Null when the layout has no drawer_layout view; onCancel then skips all drawer setup.
     */
    protected DrawerLayout drawerLayout;

    protected NavigationView navigationTop;

    /**
     * Toggles between the two themes; setTheme applies the result in onCreate, so only activities
     * created after the call show it.
     */
    protected static void changeTheme() {
        if (themeResId == R.style.Theme_Telekom) {
            themeResId = R.style.Theme_Night;
        } else {
            themeResId = R.style.Theme_Telekom;
        }
    }

    /**
     * Header inflated into navigationTop by onCancel and later updated by onInstantStart and
     * onResume.
     */
    private View drawerHeaderView;

    /**
     * Subclasses return the menu id of their own drawer entry; -1 means none, so no item is
     * checked and every drawer pick navigates away.
     */
    protected int getDrawerSelectionId() {
        return -1;
    }

    /**
     * With elevate false the elevation is set to 0 on API 21 and later; with elevate true it is
     * left as it is, not restored. Nothing happens when the layout has no toolbar view.
     */
    public void setToolbarColor(final int color, boolean elevate) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
            if (!elevate && Build.VERSION.SDK_INT >= 21) {
                toolbar.setElevation(0);
            }
        }
    }

    public void setToolbarTitle(final String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The font file is read from assets only once; later activities reuse the static typeface.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Regular.ttf");
        }

        // The theme has to be set before super.onCreate and before any view is inflated, otherwise
        // the views are styled with the manifest theme.
        setTheme(themeResId);
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // The session and result screens are excluded, otherwise this check would relaunch
        // SessionActivity from inside itself.
        if (!(this instanceof SessionActivity)
                && !(this instanceof TrainingResultActivity)) {
            // Both conditions must hold: fixIncompleteSessions must return true and
            // TrainingService must still be running. Only then is the session screen brought back,
            // and CLEAR_TOP removes the activities above an existing SessionActivity in the stack.
            if (DataManager.getInstance().getLocationDao().fixIncompleteSessions()
                    && AppLogger.isServiceRunning(getApplicationContext(),
                    TrainingService.class.getName())) {
                Bundle b = new Bundle();
                b.putParcelable("state", new SessionState(1, null));
                launchActivity(this, SessionActivity.class, b, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        UserSession use = UserManager.getInstance().getActiveUser();
        // Totals for the active user, requested with a second argument of 0; they are reloaded on
        // every create so the header shows current numbers.
        this.trainingSummary = DataManager.getInstance().getLocationDao().getSportStats(use, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has called setContentView, so the drawer and toolbar
        // views can be found here.
        onCancel();
        setupToolbar();
    }

    /**
     * Sets up the drawer: item listeners for both navigation views, the header with name, totals
     * and picture, the checked entry and the lock mode.
     */
    private void onCancel() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }

        navigationTop = (NavigationView) findViewById(R.id.navigation_top);
        NavigationView navigationBottom = (NavigationView) findViewById(R.id.navigation_bottom);
        // One listener serves both the top and the bottom menu; it returns true so the picked item
        // is shown as checked.
        NavigationView.OnNavigationItemSelectedListener itemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem.getItemId());
                // Set item in checked state
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                return true;
            }
        };
        navigationTop.setNavigationItemSelectedListener(itemSelectedListener);
        if (navigationBottom != null) {
            navigationBottom.setNavigationItemSelectedListener(itemSelectedListener);
        }

        // The header is inflated in code rather than declared in the layout, and this runs once
        // per activity creation.
        drawerHeaderView = navigationTop.inflateHeaderView(R.layout.drawer_header);
        TextView drawerHeaderName = (TextView) drawerHeaderView.findViewById(R.id.menu_header_name);

        UserSession use = UserManager.getInstance().getActiveUser();
        drawerHeaderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(UserProfileActivity.class);
            }
        });
        // A missing session id means signed out, so the name slot offers sign-in; in both cases a
        // tap opens UserProfileActivity.
        if (use.getSessionId(this) == null) {
            drawerHeaderName.setText(R.string.signin);
            drawerHeaderName.setClickable(true);
        } else {
            drawerHeaderName.setText(use.getProfile().getName());
            drawerHeaderName.setClickable(true);
        }

        onInstantStart();

        // update the profile image.
        CircleImageView drawerHeaderImage = (CircleImageView) drawerHeaderView
                .findViewById(R.id.menu_profile_image);
        drawerHeaderImage.setImageBitmap(use.getProfile().getProfilePictureBitmap(this));

        // The top menu is searched first; the bottom menu is only checked when the id is not in
        // the top one.
        final int selectionId = getDrawerSelectionId();
        if (selectionId != -1) {
            MenuItem topItem = navigationTop.getMenu().findItem(selectionId);
            if (topItem != null) {
                topItem.setChecked(true);
            } else {
                MenuItem bottomItem = (navigationBottom == null ? null : navigationBottom.getMenu().findItem(selectionId));
                if (bottomItem != null) {
                    bottomItem.setChecked(true);
                }
            }
        }

        // Sub-screens and close-mode screens cannot swipe the drawer open, which matches the back
        // or close icon set by setupToolbar.
        if (isSubScreen || isCloseMode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Writes the workout count and total kilometres into the header. It runs at setup and again
     * each time the home button opens the drawer, both times using the values loaded in onCreate.
     */
    private void onInstantStart() {
        if (this.trainingSummary != null) {
            ((TextView) drawerHeaderView.findViewById(R.id.menu_header_training))
                    .setText(FormatUtils.formatInteger((long) this.trainingSummary.count));
            ((TextView) drawerHeaderView.findViewById(R.id.menu_header_distance))
                    .setText(FormatUtils.formatKm(this.trainingSummary.totalDistance));
        }
    }

    /**
     * Installs the layout's toolbar as the action bar, applies the shared font to its text
     * children and picks the home icon: back arrow for sub-screens, close icon for close mode,
     * menu icon otherwise, tinted with the theme's textAccent colour.
     */
    protected void setupToolbar() {
        android.support.v7.app.ActionBar ab;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (this.hideToolbar) {
                toolbar.setVisibility(View.GONE);
            }

            setSupportActionBar(toolbar);
            // Only direct TextView children get the font, such as the title view that the toolbar
            // creates.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView) v).setTypeface(typeface);
                }
            }
        }

        ab = getSupportActionBar();
        if (ab != null) {
            Drawable ic;
            if (this.isSubScreen) {
                ic = ContextCompat.getDrawable(this, R.drawable.arrow_back);
            } else if (this.isCloseMode) {
                ic = ContextCompat.getDrawable(this, R.drawable.close);
            } else {
                ic = ContextCompat.getDrawable(this, R.drawable.menu);
            }
            // The drawable is wrapped before tinting so that DrawableCompat can tint it on older
            // API levels too.
            Drawable wrapped = DrawableCompat.wrap(ic);
            int resolveThemeColor = UiHelper.resolveThemeColor(this, R.attr.textAccent);
            DrawableCompat.setTint(wrapped, resolveThemeColor);
            ab.setHomeAsUpIndicator(wrapped);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; every other item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (this.isSubScreen) {
                    finish();
                    return true;
                } else if (this.isCloseMode) {
                    onCloseRequested();
                    return true;
                } else {
                    onInstantStart();
                    drawerLayout.openDrawer(Gravity.START);
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs before the early returns, so every screen checks Play Services on each resume.
        dialog = PlayServicesDialogs.showPlayServicesError(this, dialog);

        // Sub-screens and close-mode screens skip the onboarding, sign-in and header refresh
        // steps.
        if (isSubScreen || isCloseMode) {
            return;
        }

        // When this shows the onboarding screen, the rest is skipped, so sign-in is not checked
        // until onboarding is done.
        if (OnBoardActivity.showOnboardIfNeeded(this, "ONBOARD_A", false)) {
            return;
        }

        UserSession u = UserManager.getInstance().getActiveUser();
        if (u == null || u.getSessionId(this) == null) {
            // User is not yet signed in, he or she should be in SignIn activity
            if (Build.VERSION.SDK_INT >= 16) {
                TaskStackBuilder.create((Context) this)
                        .addNextIntentWithParentStack(new Intent(this, SignInActivity.class))
                        .startActivities();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                return;
            }
        }

        // update the drawer header
        CircleImageView drawerHeaderImage = (CircleImageView) drawerHeaderView.findViewById(R.id.menu_profile_image);
        // The header is refreshed on every resume, so a picture or name changed on another screen
        // shows up on return.
        if (drawerHeaderImage != null && u != null && u.getProfile() != null) {
            drawerHeaderImage.setImageBitmap(u.getProfile().getProfilePictureBitmap(this));
        }

        TextView drawerHeaderName = (TextView) drawerHeaderView.findViewById(R.id.menu_header_name);
        if (drawerHeaderName != null && u != null) {
            if (u.getSessionId(this) == null) {
                drawerHeaderName.setText(R.string.signin);
            } else {
                drawerHeaderName.setText(u.getProfile().getName());
            }
        }
    }

    /**
     * Starts the screen without extra intent flags.
     */
    public static void launchActivity(Context context, Class activityClass, Bundle extras) {
        launchActivity(context, activityClass, extras, 0);
    }

    /**
     * The fade transition is only applied when the context is an Activity, because
     * overridePendingTransition exists only there.
     */
    public static void launchActivity(Context context, Class activityClass, Bundle extras, int flags) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(flags);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    public void openScreen(Class activityClass, Bundle bundle) {
        launchActivity(this, activityClass, bundle);
    }

    public void openScreen(Class activityClass) {
        openScreen(activityClass, null);
    }

    /**
     * Picking the entry of the current screen just closes the drawer. Otherwise handleDrawerItem
     * runs 100 ms later on the handler, so the drawer starts closing before the next screen
     * starts.
     */
    protected void selectDrawerItem(final int id) {
        if (id == getDrawerSelectionId()) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleDrawerItem(id);
            }
        }, 100);
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Maps a drawer menu id to an action. The news entry logs an analytics event and opens a web
     * page in the browser; home, calendar and training restart MainActivity on the tab given by
     * home_tab; onboarding, impressum and settings go through replaceScreenAndFinish. Unknown ids
     * do nothing.
     */
    protected void handleDrawerItem(int id) {
        switch (id) {
            case R.id.drawer_news:
                AnalyticsTracker.getInstance().trackEventWithLabel("link", "open", "futanet");
                Intent intentFutanet = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.futanet.hu/"));
                startActivity(intentFutanet);
                break;
            case R.id.drawer_calendar:
            case R.id.drawer_home:
            case R.id.drawer_training:
                Bundle bundle = new Bundle();
                final int tabIndex;
                // Tab indexes are home 0, calendar 1 and training 2; the default branch cannot be
                // reached from the outer cases.
                switch (id) {
                    case R.id.drawer_calendar:
                        tabIndex = 1;
                        break;
                    case R.id.drawer_home:
                        tabIndex = 0;
                        break;
                    case R.id.drawer_training:
                        tabIndex = 2;
                        break;
                    default:
                        tabIndex = 0;
                        break;
                }
                bundle.putInt("home_tab", tabIndex);
                replaceScreen(MainActivity.class, bundle);
                break;
            case R.id.drawer_onboard:
                replaceScreenAndFinish(OnBoardActivity.class);
                break;
            case R.id.drawer_impressum:
                replaceScreenAndFinish(ImpressumActivity.class);
                break;
            case R.id.drawer_settings:
                replaceScreenAndFinish(UserSettingsActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * On API 16 and later the target starts with the parent stack declared for it in the manifest;
     * on older versions it opens the screen and finishes this one.
     */
    protected void replaceScreenAndFinish(Class activityClass) {
        if (Build.VERSION.SDK_INT >= 16) {
            TaskStackBuilder.create((Context) this)
                    .addNextIntentWithParentStack(new Intent(this, activityClass))
                    .startActivities();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            openScreen(activityClass);
            finish();
        }
    }

    /**
     * Close-mode subclasses override this to react to the close icon; the base version does
     * nothing.
     */
    protected void onCloseRequested() {
        // do nothing
    }

    public void replaceScreen(Class activityClass) {
        replaceScreen(activityClass, null);
    }

    /**
     * The flags clear the whole task, so the target becomes its only activity. Below API 11,
     * CLEAR_TOP only removes the activities above an existing instance.
     */
    protected void replaceScreen(Class activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (Build.VERSION.SDK_INT >= 11) {
            // FLAG_ACTIVITY_CLEAR_TASK needs API 11
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // When closeMenu returns true the back press is consumed and the activity stays.
        if (!closeMenu()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when the start drawer was open and is now being closed.
     */
    private boolean closeMenu() {
        // close the menu
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }

        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply the fonts set in layouts
        // and styles.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void finish() {
        // Every finish, including back presses and the finish calls in this class, plays the fade
        // transition.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Casts the application context, so the app's Application class must be BaseApplication.
     */
    public RokoTracker getDependencies() {
        return ((BaseApplication) getApplicationContext()).getServiceHub();
    }

}
