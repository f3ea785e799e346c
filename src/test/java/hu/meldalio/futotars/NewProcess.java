package hu.meldalio.futotars;

import android.content.SharedPreferences;

import com.fendavan.sdk.RokoMobi;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.migration.DatabaseManager;
import hu.meldalio.futotars.collection.migration.MigrationPreferences;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * All test classes share one Robolectric sandbox, so the app's process-wide statics would outlive a test and
 * its Application. In the app one process has one Application: before each test's Application is created,
 * the statics are put back as a new process on a fresh install has them (registered for Robolectric in
 * META-INF/services).
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

  @Override
  public void onSetupApplicationState() {
    try {
      if (get(AppContext.class, "instance") != null) {
        // bound to the first context when loaded: emptied as on a fresh install
        ((SharedPreferences) get(UserPrefs.class, "prefs")).edit().clear().commit();
        ((SharedPreferences) get(MigrationPreferences.class, "preferences")).edit().clear().commit();
      }
      for (Class<?> owner : new Class<?>[] {AppContext.class, DataManager.class, DatabaseManager.class, RokoMobi.class}) {
        field(owner, "instance").set(null, null);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object get(Class<?> owner, String name) throws ReflectiveOperationException {
    return field(owner, name).get(null);
  }

  private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
