/*
 * Hosts the app's three main tabs (home, calendar, training plans) in a ViewPager linked to a
 * TabLayout. It also puts the app behind privacy and update dialogs that depend on a VersionConfig
 * fetched at run time. onCreate builds the pager, picks the starting tab from intent extras and
 * asks VersionChecker for the config. When the config arrives, onDataLoaded runs the privacy
 * prompt first and the update check second. The shared privacyDialog field keeps them in order:
 * checkForUpdate does nothing while a privacy dialog exists, and the privacy OK button clears it
 * and calls checkForUpdate again. Drawer selections for the three tab ids become tab switches.
 */
package hu.meldalio.futotars.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.fragments.CalendarFragment;
import hu.meldalio.futotars.fragments.HomeFragment;
import hu.meldalio.futotars.fragments.TrainingPlansFragment;
import hu.meldalio.futotars.listeners.WorkoutListener;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.util.component.VersionChecker;
import hu.meldalio.futotars.util.component.VersionConfig;
import hu.meldalio.futotars.util.component.VersionStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The type MainActivity shows the home, calendar and training plan tabs.
 * <br>
 * Receives the version configuration once it is loaded.
 */
public class MainActivity extends BaseActivity implements WorkoutListener, VersionChecker.Callback2 {

  /**
   * Tab indices. They match the order in which setupViewPager adds fragments, and the same
   * positions index themeTabIcons and the adapter's lists.
   */
  private static final int TAB_HOME = 0;
  private static final int TAB_CALENDAR = 1;
  private static final int TAB_TRAINING = 2;

  private ViewPager viewPager;
  /**
   * Drawer item to highlight, returned by getDrawerSelectionId; onCreate changes it when the
   * intent opens the calendar or training tab.
   */
  private int selectedMenuId = R.id.drawer_home;

  /**
   * Static, so the three theme icon resource ids are resolved once and reused by every later
   * instance; the order is home, calendar, training.
   */
  private static int[] themeTabIcons;

  private TabLayout tabLayout;
  private CalendarFragment calendarFragment;
  /**
   * Last VersionConfig delivered by VersionChecker; it is null until then, and checkForUpdate does
   * nothing while it is null.
   */
  private VersionConfig privacyConfig;
  /**
   * Non-null from the moment the privacy prompt is created until its OK button is pressed;
   * checkForUpdate treats non-null as a reason to wait.
   */
  private AlertDialog privacyDialog;
  private AlertDialog forceUpdateDialog;

  @Override
  protected int getDrawerSelectionId() {
    return selectedMenuId;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (themeTabIcons == null) {
      themeTabIcons = new int[]{
          UiHelper.resolveThemeResourceId(this, R.attr.homeTab),
          UiHelper.resolveThemeResourceId(this, R.attr.homeTabCalendar),
          UiHelper.resolveThemeResourceId(this, R.attr.homeTabTraining)
      };
    }

    setContentView(R.layout.activity_base_tab);

    // Created before setupViewPager because that method adds this instance as the calendar tab.
    calendarFragment = new CalendarFragment();
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    setupViewPager(viewPager);

    tabLayout = (TabLayout) findViewById(R.id.tabs);
    if (tabLayout != null) {
      tabLayout.setupWithViewPager(viewPager);
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
          ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
          // Tab positions index the adapter's title list directly, so the toolbar shows the
          // selected tab's title even though the tabs themselves show only icons.
          setToolbarTitle(adapter.titles.get(tab.getPosition()));
          // Keeps the top navigation menu item at the same index checked, which relies on its
          // items following the tab order.
          if (navigationTop != null && navigationTop.getMenu() != null && navigationTop.getMenu().getItem(tab.getPosition()) != null) {
            navigationTop.getMenu().getItem(tab.getPosition()).setChecked(true);
          }
          viewPager.setCurrentItem(tab.getPosition(), true);
          // Opening the calendar or training tab shows its onboarding screens. showOnboardIfNeeded
          // sets the flag it checks, so each appears only the first time, and passing false keeps
          // it from chaining to the next variant.
          if (tab.getPosition() == 1) {
            OnBoardActivity.showOnboardIfNeeded(MainActivity.this, "ONBOARD_B", false);
          }
          if (tab.getPosition() == 2) {
            OnBoardActivity.showOnboardIfNeeded(MainActivity.this, "ONBOARD_C", false);
          }
        }

        @Override
        public void onTabUnselected(final TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(final TabLayout.Tab tab) {
        }
      });
    }

    // Must follow setupWithViewPager, which creates the tabs the icons are applied to.
    setupTabIcons(viewPager);

    if (getIntent() != null) {
      // A JSON "parameters" extra can name the start tab, and an int "home_tab" extra overrides
      // it. Example: parameters {"tab":"Plan"} gives 2, but adding home_tab=1 ends on the
      // calendar.
      int openTab = TAB_HOME;
      if (getIntent().hasExtra("parameters")) {
        final String parametersRaw = getIntent().getStringExtra("parameters");
        AppLogger.logInfo(parametersRaw);
        try {
          // The extra is parsed as a string-to-string map. The tab name is lower-cased so
          // "Calendar" and "calendar" match, and unknown names fall back to home.
          final Map<String, String> parameters = new Gson().fromJson(parametersRaw, new TypeToken<Map<String, String>>() {
          }.getType());
          if (parameters.get("tab") != null) {
            switch (parameters.get("tab").toLowerCase()) {
              case "calendar":
                openTab = TAB_CALENDAR;
                break;
              case "plan":
                openTab = TAB_TRAINING;
                break;
              case "home":
              default:
                openTab = TAB_HOME;
            }
          }
        } catch (final Throwable e) {
          // Any failure while parsing or reading the map is logged and openTab keeps its value, so
          // bad input opens the home tab unless home_tab is set.
          AppLogger.logException(e);
        }
      }
      openTab = getIntent().getIntExtra("home_tab", openTab);

      // Calendar and training also move the drawer highlight; home keeps the default drawer_home
      // id.
      switch (openTab) {
        case TAB_CALENDAR:
          selectTab(TAB_CALENDAR);
          selectedMenuId = R.id.drawer_calendar;
          break;
        case TAB_TRAINING:
          selectTab(TAB_TRAINING);
          selectedMenuId = R.id.drawer_training;
          break;
        case TAB_HOME:
        default:
          selectTab(TAB_HOME);
      }
    }
    // Registering the callback first lets check() deliver its result to
    // onDataLoaded(VersionConfig).
    VersionChecker.from(this).setCallback(this);
    VersionChecker.from(this).check();
    getDependencies().startRoko(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start: a backend sync is scheduled when stale, and the user data sync only
    // when the active user has a session id.
    BackendHelper.scheduleSyncIfStale(this, true);
    if (UserManager.getInstance().getActiveUser().getSessionId(getApplicationContext()) != null) {
      NetworkGcmTaskService.scheduleUserDataSync(getApplicationContext());
    }
  }

  @Override
  public void finish() {
    // Closes any dialog still showing before finishing, so no dialog window outlives the activity;
    // the forced update dialog's buttons finish through here.
    if (privacyDialog != null && privacyDialog.isShowing()) {
      privacyDialog.dismiss();
    }
    if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) {
      forceUpdateDialog.dismiss();
    }
    super.finish();
  }

  /**
   * Shows the privacy consent prompt when the stored accepted version is below the current one.
   * The current version comes from the config's version code, else from the privacy_version
   * resource. The texts come from the config when non-empty, else from resources. A stored value
   * of -1 gets the first-time message and any other lower value gets the changed message. Example:
   * stored 3 and current 4 shows the changed text, while stored 4 and current 4 shows nothing.
   */
  private void onInstantStart() {
    final VersionConfig versionConfig = privacyConfig;
    // Returns when finishing or when a prompt is already up, so repeated config deliveries do not
    // stack dialogs.
    if (isFinishing() || (privacyDialog != null && privacyDialog.isShowing())) {
      return;
    }
    final int storedVersion = UserPrefs.getPrivacyVersion();
    final int version;
    if (versionConfig != null && versionConfig.getCurrentVersionCode() != null) {
      version = versionConfig.getCurrentVersionCode();
    } else {
      version = getResources().getInteger(R.integer.privacy_version);
    }
    final String privacyMessage = versionConfig != null && !TextUtils.isEmpty(versionConfig.getPrivacyMessage()) ? versionConfig.getPrivacyMessage() : getResources().getString(R.string.privacy_message);
    final String privacyMessageChanged = versionConfig != null && !TextUtils.isEmpty(versionConfig.getPrivacyChangedMessage()) ? versionConfig.getPrivacyChangedMessage() : getResources().getString(R.string.privacy_changed_message);
    if (storedVersion < version) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Futotars_AlertDialog);
      builder.setTitle(getResources().getString(R.string.privacy_title));
      builder.setMessage(storedVersion == -1 ? privacyMessage : privacyMessageChanged);
      // Set the icon for the dialog
      builder.setIcon(R.mipmap.ic_launcher);
      // Not cancelable: the only way past the prompt is OK, which stores the accepted version.
      builder.setCancelable(false);
      final int finalVersion = version;
      builder.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface arg0, final int arg1) {
          UserPrefs.setPrivacyVersion(finalVersion);
          // privacyDialog must be null before checkForUpdate, which returns early while it is set;
          // this is how the update check runs after acceptance.
          privacyDialog.dismiss();
          privacyDialog = null;
          checkForUpdate();
        }
      });
      privacyDialog = builder.create();
      privacyDialog.show();
    }
  }

  /**
   * Turns the config into a status and shows one of two update dialogs. With status 2 the only
   * choices are exit or download, and both end the activity unless no app can open the store link.
   * With status 1 the dialog can be put off and is held back by a stored warn time; it shows only
   * once that time has passed.
   */
  private void checkForUpdate() {
    // Waits while a privacy prompt exists or an update dialog is showing, and is skipped until a
    // config has arrived.
    if (isFinishing() || privacyDialog != null || (forceUpdateDialog != null && forceUpdateDialog.isShowing()) || privacyConfig == null) {
      return;
    }
    final int versionStatus = VersionStatus.evaluate(privacyConfig, Build.VERSION.SDK_INT, 3304);
    if (versionStatus == 2) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Futotars_AlertDialog);
      builder.setTitle(getResources().getString(R.string.force_update_title));
      builder.setMessage(privacyConfig.getForceMessage());
      // Set the icon for the dialog
      builder.setIcon(R.mipmap.ic_launcher);
      builder.setCancelable(false);
      builder.setNegativeButton(getResources().getString(R.string.force_exit), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          finish();
        }
      });
      builder.setPositiveButton(getResources().getString(R.string.force_download), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface arg0, final int arg1) {
          try {
            // Stores the current time as the warn time before opening the store link.
            UserPrefs.setSettingsUpdateWarn(System.currentTimeMillis());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyConfig.getStoreUrl())));
            finish();
          } catch (final ActivityNotFoundException e) {
            // If no app can handle the store URL, the error is logged and finish() is skipped, so
            // the activity stays open.
            Log.e(MainActivity.class.getName(), e.getMessage());
          }
        }
      });
      forceUpdateDialog = builder.create();
      forceUpdateDialog.show();

    } else if (versionStatus == 1) {
      // The optional prompt shows only when the stored warn time is in the past.
      if (UserPrefs.getSettingsUpdateWarn() < System.currentTimeMillis()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Futotars_AlertDialog);
        builder.setTitle(getResources().getString(R.string.force_update_title));
        builder.setMessage(privacyConfig.getUpdateMessage());
        // Set the icon for the dialog
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.force_later), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // "Later" moves the prompt to the next local midnight. Pressed at 15:00 on one day,
            // the warn time becomes 00:00 the next day, so checks that evening skip the dialog and
            // the first check after midnight shows it again.
            Calendar tomorrowMidnight = Calendar.getInstance(TrainingCalendarUtils.getLocale());
            tomorrowMidnight = TrainingCalendarUtils.truncateToDay(tomorrowMidnight);
            tomorrowMidnight.add(Calendar.DAY_OF_MONTH, 1);
            UserPrefs.setSettingsUpdateWarn(tomorrowMidnight.getTimeInMillis());
            forceUpdateDialog.dismiss();
          }
        });
        builder.setPositiveButton(getResources().getString(R.string.force_download), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface arg0, final int arg1) {
            try {
              // Unlike the forced case, the activity stays open after the store link is opened.
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyConfig.getStoreUrl())));
            } catch (final ActivityNotFoundException e) {
              Log.e(MainActivity.class.getName(), e.getMessage());
            }
          }
        });
        forceUpdateDialog = builder.create();
        forceUpdateDialog.show();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  @Override
  protected void onResume() {
    super.onResume();
    // After re-creation the fragment manager holds restored fragments, so this looks up the
    // calendar instance that is actually attached instead of relying on the one created in
    // onCreate.
    final List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (final Fragment fragment : fragments) {
        if (fragment instanceof CalendarFragment) {
          calendarFragment = (CalendarFragment) fragment;
        }
      }
    }
    if (calendarFragment != null) {
      // Refreshes the calendar's adapters on every resume.
      calendarFragment.setAdapters(true);
    }
  }

  /**
   * Setup view pager.
   *
   * @param viewPager the view pager
   */
  private void setupViewPager(ViewPager viewPager) {
    // Insertion order fixes each fragment's tab position, title and icon, matching the TAB_
    // constants.
    ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    adapter.addTab(new HomeFragment(), getResources().getString(R.string.application_name), themeTabIcons[0]);
    adapter.addTab(calendarFragment, getResources().getString(R.string.menu_calendar), themeTabIcons[1]);
    adapter.addTab(new TrainingPlansFragment(), getResources().getString(R.string.menu_training), themeTabIcons[2]);
    viewPager.setAdapter(adapter);
  }

  private void setupTabIcons(final ViewPager viewPager) {
    ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
    // Applies each adapter icon to the tab at the same index; tabs missing from the layout are
    // skipped.
    for (int i = 0; i < adapter.getCount(); i++) {
      if (tabLayout != null && tabLayout.getTabAt(i) != null) {
        tabLayout.getTabAt(i).setIcon(adapter.getTabIcon(i));
      }
    }
  }

  @Override
  public void onCancel() {
  }

  @Override
  public void onDataProgress(FeedItem feedItem, int progress) {
  }

  @Override
  public void onDataLoaded(FeedItem feedItem) {
  }

  /**
   * Entry point once the version config arrives. The privacy prompt runs before the update check,
   * so the update check is held back while the prompt is pending. It then configures dependencies
   * with the config and reports training counts: the summary count if trainingSummary is set, and
   * the planned session count from the location DAO.
   */
  @Override
  public void onDataLoaded(VersionConfig versionConfig) {
    privacyConfig = versionConfig;
    onInstantStart();
    checkForUpdate();
    getDependencies().configure(this, privacyConfig);
    if (this.trainingSummary != null) {
      getDependencies().reportTrainingCount(this, trainingSummary.count);
    }
    getDependencies().reportAppTrainingCount(this, DataManager.getInstance().getLocationDao().getPlannedSessionCount());
  }

  /**
   * Keeps fragments, titles and icon ids in three parallel lists. addTab appends to all three, so
   * one index selects a matching triple.
   */
  class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> tabIcons = new ArrayList<>();

    /**
     * Instantiates a new View pager adapter.
     *
     * @param fm the fragment manager
     */
    public ViewPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Null page titles leave the tabs without text; the toolbar reads titles from the list
      // directly.
      return null;
    }

    /**
     * Add tab.
     *
     * @param fragment the fragment
     * @param title    the title
     */
    public void addTab(Fragment fragment, String title, Integer tabIcon) {
      fragments.add(fragment);
      titles.add(title);
      tabIcons.add(tabIcon);
    }

    /**
     * Returns the icon of a tab.
     *
     * @param position the position
     * @return the icon resource
     */
    public int getTabIcon(int position) {
      return tabIcons.get(position);
    }

  }

  @Override
  protected void selectDrawerItem(final int id) {
    // The tab switch or drawer action runs 100 ms later on the handler, while the drawer starts
    // closing right away. Home, calendar and training ids map to tabs; any other id goes to
    // handleDrawerItem.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        int tab = -1;
        switch (id) {
          case (R.id.drawer_home):
            tab = TAB_HOME;
            break;
          case (R.id.drawer_calendar):
            tab = TAB_CALENDAR;
            break;
          case (R.id.drawer_training):
            tab = TAB_TRAINING;
            break;
          default:
        }
        if (tab < 0) {
          handleDrawerItem(id);
        } else {
          selectTab(tab);
        }
      }
    }, 100);
    drawerLayout.closeDrawer(Gravity.START);
  }

  /**
   * Selects the tab at the given index when the layout has one; an index with no tab does nothing.
   */
  private void selectTab(int selectTab) {
    TabLayout.Tab tab = tabLayout.getTabAt(selectTab);
    if (tab != null) {
      tab.select();
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so later getIntent() calls return it. The tab extras are read only in
    // onCreate, so they are not applied again here.
    setIntent(intent);
  }
}
