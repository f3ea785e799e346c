/*
 * Exercises the backend client against the stub backend. It covers login through loginSsoAsync and
 * loginAsync, core data sync in full and since a given time, and a user data sync that creates a
 * training session, uploads and reads back its measurements, then deletes it. Calls returning a
 * value are made blocking. The async ones report into Result, whose latch the test awaits for up
 * to 10 s. Email addresses built from System.nanoTime give each run a user no earlier run has
 * used.
 */
package hu.meldalio.futotarsbackend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotarsbackend.ApiCallback;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.model.CoreDataSyncResponse;
import hu.meldalio.futotarsbackend.model.LoginRequest;
import hu.meldalio.futotarsbackend.model.LoginResponse;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingSession;
import hu.meldalio.futotarsbackend.model.TrainingSessionMeasurement;
import hu.meldalio.futotarsbackend.model.UserDataSyncRequest;
import hu.meldalio.futotarsbackend.model.UserDataSyncResponse;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/** The backend client against the stub backend, configured through BackendHelper as the app does. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

  @Before
  public void configure() {
    StubServer.ensureStarted(); // BaseApplication points the client at it through the app's resources
  }

  @Test
  public void loginByPasswordAndBySsoFindTheSameUserAndAWrongPasswordFails() throws Exception {
    // A new address on each run, so no earlier run has used it.
    String email = "anna" + System.nanoTime() + "@example.org";
    Result<LoginResponse> first = login(email, "titok", true);
    assertNotNull(first.value.getSessionId());
    assertEquals(email, first.value.getUser().getEmail());
    assertNull(first.value.getSettings());

    // loginAsync with an empty password finds the user created above by id, but opens a different
    // session.
    Result<LoginResponse> sso = login(email, "", false);
    assertEquals(first.value.getUser().getId(), sso.value.getUser().getId());
    assertTrue(!first.value.getSessionId().equals(sso.value.getSessionId()));

    // Through loginSsoAsync, another password for the same address is refused. onFailure gets
    // status 401, and the exception carries the same code.
    Result<LoginResponse> wrong = login(email, "rossz", true);
    assertEquals(401, wrong.status);
    assertEquals(401, wrong.error.getCode());
  }

  @Test
  public void coreDataComesWholeThenOnlyWhatChangedSince() throws Exception {
    // A since-time of 0 asks for every record; 4 sports and 8 plans are what the stub backend
    // holds.
    CoreDataSyncResponse all = new CoreDataApi().syncCoreData(0L);
    assertEquals(4, all.getSports().size());
    assertEquals("impressum", all.getClientProperties().get(0).getPropKey());
    assertEquals(8, all.getTrainingPlans().size());
    for (TrainingPlan plan : all.getTrainingPlans()) {
      assertNotNull(plan.getTrainingPlanLevelEnum());
    }
    // Plan day units outnumber plan days in total, so at least one day has several units.
    assertTrue(all.getTrainingPlanDayUnits().size() > all.getTrainingPlanDays().size());
    assertNotNull(all.getRaces().get(0).getIsSupported());

    // With the current time as the since-time, nothing has changed after it, so the lists come
    // back empty, including the deleted races.
    CoreDataSyncResponse since = new CoreDataApi().syncCoreData(System.currentTimeMillis());
    assertTrue(since.getSports().isEmpty());
    assertTrue(since.getTrainingPlanDays().isEmpty());
    assertTrue(since.getDeletedRaces().isEmpty());
  }

  @Test
  public void sessionSyncsThenItsMeasurementsGoUpAndComeBack() throws Exception {
    String email = "bela" + System.nanoTime() + "@example.org";
    LoginResponse login = login(email, "jelszo", true).value;
    // The stored credentials make the UserDataApi and TrainingSessionApi calls below act as this
    // user, which the saved session's user id confirms.
    BackendHelper.storeCredentials(email, login.getSessionId());

    TrainingSession session = new TrainingSession();
    // The negative client id comes back unchanged next to the server's new positive id.
    session.setClientId(-1700000000000L);
    session.setSportId(1L);
    session.setMovementTypeEnum(TrainingSession.MovementTypeEnumEnum.FREETRAINING);
    session.setDistance(5012.0);
    UserDataSyncRequest request = new UserDataSyncRequest();
    // lastSync 0 makes this the first sync for the user.
    request.setLastSync(0L);
    request.setTrainingSessions(Collections.singletonList(session));
    UserDataSyncResponse response = new UserDataApi().synchronize(request);
    assertEquals(1, response.getTrainingSessions().size());
    TrainingSession saved = response.getTrainingSessions().get(0);
    long serverId = saved.getId();
    assertTrue(serverId > 0);
    assertEquals(Long.valueOf(-1700000000000L), saved.getClientId());
    assertEquals(login.getUser().getId(), saved.getUserId());
    assertEquals(TrainingSession.MovementTypeEnumEnum.FREETRAINING, saved.getMovementTypeEnum());

    TrainingSessionMeasurement laps = new TrainingSessionMeasurement();
    laps.setTrainingSessionId(serverId);
    laps.setMeasurementTypeEnum(TrainingSessionMeasurement.MeasurementTypeEnumEnum.LAPTIME);
    // Measurement data is CSV text whose first row holds the column names.
    laps.setData("time_in_seconds,distance_in_meters,start,end\n300,1000,1,300001\n");
    TrainingSessionMeasurement points = new TrainingSessionMeasurement();
    points.setMeasurementTypeEnum(TrainingSessionMeasurement.MeasurementTypeEnumEnum.POI);
    points.setData("timestamp,altitude,latitude,longitude,poi_type\n1,105.0,47.49,19.02,start\n");
    // An empty error list means both measurements were accepted.
    assertTrue(new TrainingSessionApi().saveMeasurements(serverId, Arrays.asList(laps, points)).getErrors().isEmpty());

    Result<List<TrainingSessionMeasurement>> back = new Result<>();
    new TrainingSessionApi().getMeasurementsAsync(serverId, back);
    back.await();
    assertEquals(2, back.value.size());
    // Measurements come back in upload order: laps first, then the POI.
    assertEquals(laps.getData(), back.value.get(0).getData());
    assertEquals(TrainingSessionMeasurement.MeasurementTypeEnumEnum.POI, back.value.get(1).getMeasurementTypeEnum());

    // a deletion is taken and echoed; afterwards the session is gone
    UserDataSyncRequest delete = new UserDataSyncRequest();
    // The lastSync from the first sync's response is sent back with the deletion.
    delete.setLastSync(response.getLastSync());
    delete.setDeletedTrainingSessions(Collections.singletonList(serverId));
    assertEquals(Collections.singletonList(serverId), new UserDataApi().synchronize(delete).getDeletedTrainingSessions());
    try {
      // After the deletion, the session's measurements are refused with an ApiException of code
      // 404. Reaching the AssertionError means the save was accepted.
      new TrainingSessionApi().saveMeasurements(serverId, Collections.singletonList(laps));
      throw new AssertionError("measurements of a deleted session were taken");
    } catch (ApiException e) {
      assertEquals(404, e.getCode());
    }
  }

  /**
   * Builds a request with a fixed device id and the Android platform. The sso flag chooses
   * loginSsoAsync over loginAsync. The helper waits for the answer and returns the Result, holding
   * either the value or the error, with the status code.
   */
  private static Result<LoginResponse> login(String email, String password, boolean sso) throws Exception {
    LoginRequest request = new LoginRequest();
    request.setEmail(email);
    request.setPassword(password);
    request.setDeviceId("device-1");
    request.setPlatform(LoginRequest.PlatformEnum.ANDROID);
    Result<LoginResponse> result = new Result<>();
    if (sso) {
      new LoginApi().loginSsoAsync(request, result);
    } else {
      new LoginApi().loginAsync(request, result);
    }
    result.await();
    return result;
  }

  /**
   * An ApiCallback that records one outcome and opens a one-count latch. The fields are written on
   * the client's callback thread; countDown before await's return makes those writes visible to
   * the test thread.
   */
  private static class Result<T> implements ApiCallback<T> {
    final CountDownLatch done = new CountDownLatch(1);
    T value;
    ApiException error;
    int status;

    void await() throws InterruptedException {
      // Fails with "no answer" if neither onSuccess nor onFailure fires within 10 s.
      assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
    }

    @Override
    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> headers) {
      error = e;
      status = statusCode;
      done.countDown();
    }

    @Override
    public void onSuccess(T result, int statusCode, Map<String, List<String>> headers) {
      value = result;
      status = statusCode;
      done.countDown();
    }

    /**
     * Progress reports are not needed by these tests and are ignored.
     */
    @Override
    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
    }

    @Override
    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
    }
  }
}
