/*
 * Tests the push library end to end against the stub push server: registration, confirmation,
 * notifications shown and dismissed, messages whose body is fetched from the server, and pushes
 * dropped by expiry or device filter. Before each test, the library's static state is cleared
 * under PushJobManager's lock, and registration is started through the app's util.PushManager, as
 * at a process start. The test then waits until the server has the device. Pushes enter as FCM
 * intents through PushFcmListenerService. waitFor polls, idling the main looper, until a result
 * shows on the server, in the push database or in the notification manager. After each test it
 * waits until no other thread runs push code.
 */
package hu.meldalio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.sqlite.DatabaseManager;
import hu.meldalio.push.support.PushConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.PushApi;
import stubserver.StubServer;

/** The push jobs, from the app's start (util.PushManager) and the components Android calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushJobsTest {

  private Application app;
  private PushApi server;
  private String deviceId;

  @Before
  public void startAppAndRegister() throws Exception {
    StubServer.ensureStarted();
    server = PushApi.get();
    app = RuntimeEnvironment.getApplication();
    AppContext.init(app);
    // the library keeps its state in statics for the process; each test is a fresh process start. A job that
    // the dispatcher stand-in still starts from the last test runs under the job lock: wholly before this
    // restart or wholly after it, never with the last test's DatabaseManager beside this one's
    Field jobLock = PushJobManager.class.getDeclaredField("lock");
    jobLock.setAccessible(true);
    synchronized (jobLock.get(null)) {
      // The singletons, the scheduled flags and the dispatcher are all dropped before the
      // registration below starts anything.
      setStatic(PushManager.class, "instance", null);
      setStatic(PushConfig.class, "instance", null);
      setStatic(DatabaseManager.class, "instance", null);
      setStatic(PushFcmTaskService.class, "scheduledFlags", 0);
      Field dispatcher = PushJobManager.class.getDeclaredField("dispatcher");
      dispatcher.setAccessible(true);
      // The PushJobManager singleton itself is kept, so its dispatcher field is cleared on that
      // instance separately.
      dispatcher.set(PushJobManager.getInstance(), null);
      // what BaseApplication does: util.PushManager.getInstance().refreshRegistration()
      Constructor<hu.meldalio.futotars.util.PushManager> bridge =
          hu.meldalio.futotars.util.PushManager.class.getDeclaredConstructor(Context.class);
      bridge.setAccessible(true);
      // The bridge's constructor is private. It is built and asked to register while the lock is
      // still held.
      bridge.newInstance(app).refreshRegistration();
    }
    // The device id is read only once registration has started.
    deviceId = PushConfig.peekInstance().getDeviceId();
    // the server pushes to a registered device: after the app's login job has its answer and has stored it
    waitFor(() -> server.registrations().get(deviceId));
    // The remaining startup jobs are let finish too, so each test begins with no job running.
    waitForTheJobs();
  }

  /** Lets the jobs this test started finish, so that they don't run into the next test's process. */
  @After
  public void waitForTheJobs() throws Exception {
    // Returns null, which keeps waitFor polling, while any other thread has a stack frame from a
    // class under hu.meldalio.push.; returns true once none has.
    waitFor(() -> {
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
        for (StackTraceElement frame : thread.getValue()) {
          // The current thread is skipped because it runs hu.meldalio.push.PushJobsTest itself, so
          // its own frames would always match.
          if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("hu.meldalio.push.")) {
            return null;
          }
        }
      }
      return true;
    });
  }

  @Test
  public void deviceRegistersWithItsLoginAndToken() throws Exception {
    assertTrue(deviceId.startsWith("futotars_"));
    Map<String, Object> registration = waitFor(() -> server.registrations().get(deviceId));
    // The registration carries the FCM token as its push identifier.
    assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("pushIdentifier"));
    // Without a signed-in user, the external id sent is an anonymous one.
    assertTrue(((String) registration.get("externalId")).startsWith("anonymous-"));
  }

  @Test
  public void confirmationPushIsConfirmedBack() throws Exception {
    // The server issues a confirmation token for this device, and the push carries it to the app.
    push("messageType", "confirmation", "token", server.issueConfirmationToken(deviceId));
    // The ternary turns false into null so that waitFor keeps polling.
    waitFor(() -> server.isConfirmed(deviceId) ? true : null);
    // the token is used once: it is cleared after the server's answer
    PushDatabase database = PushManager.getInstance().getDatabase();
    waitFor(() -> {
      // The DAO is read inside a transaction; endTransaction runs in finally even if the query
      // throws.
      database.beginTransaction();
      try {
        return database.getSetupDao().findLast() == null ? true : null;
      } finally {
        database.endTransaction();
      }
    });
  }

  @Test
  public void notificationPushIsShownOnThePushChannel() throws Exception {
    push("messageId", "11", "messageType", "notification", "title", "Edzés", "message", "Ma 5 km vár rád");
    Notification shown = waitFor(this::shownNotification);
    // The notification is posted on the channel with id push_channel.
    assertEquals("push_channel", shown.getChannelId());
    assertEquals("Edzés", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ma 5 km vár rád", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Showing the notification is also reported to the server as a RECEIVED event for message 11.
    waitFor(() -> event("11", "RECEIVED"));
  }

  @Test
  public void dismissingTheNotificationIsReportedAsAnEvent() throws Exception {
    push("messageId", "12", "messageType", "notification", "title", "Verseny", "message", "Holnap rajt");
    // Sending the delete intent does what the system does when the notification is dismissed.
    // Idling the main looper then runs the broadcast it triggers.
    waitFor(this::shownNotification).deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Map<String, Object> event = waitFor(() -> event("12", "DISMISSED"));
    assertEquals(deviceId, event.get("deviceId"));
  }

  @Test
  public void pushWithItsBodyOnTheServerIsFetchedAndShown() throws Exception {
    // The server keeps the body under the message id; the push itself only sets dataOnServer.
    server.keepMessageBody("race-13", "{\"raceId\":4}");
    push("messageId", "race-13", "messageType", "notification", "dataOnServer", "1", "title", "Új verseny",
        "message", "Nevezz most");
    assertEquals("Új verseny", waitFor(this::shownNotification).extras.getString(Notification.EXTRA_TITLE));
    // once shown, its stored copy is gone, so it is not shown again
    PushDatabase database = PushManager.getInstance().getDatabase();
    waitFor(() -> {
      database.beginTransaction();
      try {
        // An empty result from findByStatus means no stored payload is left to show again.
        return database.getPayloadDao().findByStatus().isEmpty() ? true : null;
      } finally {
        database.endTransaction();
      }
    });
  }

  @Test
  public void expiredOrFilteredPushIsDropped() throws Exception {
    // The expiration time is 1 s in the past.
    push("messageId", "14", "messageType", "notification", "title", "Lejárt",
        "expirationDate", String.valueOf(System.currentTimeMillis() - 1000));
    // Only the third push's platform filter names android; the second names ios.
    push("messageId", "15", "messageType", "notification", "title", "iOS",
        "deviceFilters", "[{\"name\":\"platform\",\"op\":\"EQ\",\"values\":[\"ios\"]}]");
    push("messageId", "16", "messageType", "notification", "title", "Android",
        "deviceFilters", "[{\"name\":\"platform\",\"op\":\"EQ\",\"values\":[\"android\"]}]");
    List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    // Of the three pushes, exactly one notification is shown.
    assertEquals(1, all.size());
    assertEquals("Android", all.get(0).extras.getString(Notification.EXTRA_TITLE));
  }

  /** A data message as FCM delivers it to the app's messaging service. */
  private void push(String... data) {
    // The action FCM uses to deliver a message to a messaging service.
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    intent.putExtra("from", "DEV_SENDER_ID");
    intent.putExtra("timestamp", String.valueOf(System.currentTimeMillis()));
    // Arguments are read as key and value pairs. An odd count throws
    // ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < data.length; i += 2) {
      intent.putExtra(data[i], data[i + 1]);
    }
    // Creates the service and starts it once with this intent, using flags 0 and start id 1.
    Robolectric.buildService(PushFcmListenerService.class, intent).create().startCommand(0, 1);
  }

  private Notification shownNotification() {
    List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    // Null while nothing is shown, so waitFor keeps polling; otherwise the first notification.
    return all.isEmpty() ? null : all.get(0);
  }

  /**
   * Returns the first server event with this message id and event type, or null when none has
   * arrived.
   */
  private Map<String, Object> event(String messageId, String type) {
    for (Map<String, Object> event : server.events()) {
      if (messageId.equals(event.get("messageId")) && type.equals(event.get("event"))) {
        return event;
      }
    }
    return null;
  }

  /** Waits (at most 10 s) for the background jobs to give a value. */
  private static <T> T waitFor(Callable<T> value) throws Exception {
    // Tries for up to 10 s, sleeping 50 ms after each miss. The main looper is idled first, so
    // work the jobs posted to it has run before the value is read.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.call();
      if (result != null) {
        return result;
      }
    }
    // One last try after the deadline. A null result fails with "timed out".
    T result = value.call();
    assertNotNull("timed out", result);
    return result;
  }

  /**
   * Writes a private static field through reflection; the null target selects the static field.
   */
  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
