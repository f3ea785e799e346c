/*
 * Stand-in for the in-app SDK's server (com.fendavan.sdk, base URL set in the SDK's stored
 * apiUrl preference, e.g. StubServer.BASE_URL + "sdk"): device sessions and users, login and
 * logout, events, event actions (campaigns), notifications, overlays, promo campaigns and push
 * registrations. Campaign configuration (event actions, notifications, overlays, promo campaigns)
 * is seeded from sdk-seed.json beside this file; everything the SDK sends is kept in memory and
 * answered from. Requests without the SDK's API token header are refused.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SdkApi {

  public static final String PATH = "/sdk";
  private static final long SESSION_MILLIS = 24 * 3600 * 1000L;

  /** The instance the running StubServer serves, for tests to read what it received. */
  public static SdkApi served;

  private final Gson gson = new Gson();
  private final Map<String, Object> seed;

  /** Received events, in arrival order (each with its name, properties and application session). */
  public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
  /** Application session UUIDs seen, by device id. */
  public final Map<String, String> sessionsByDevice = new ConcurrentHashMap<>();
  /** Users by name; anonymous device users are named after the device id. */
  public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
  /** User name by session key (login or set user). */
  public final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
  /** Push registrations by device id. */
  public final Map<String, Map<String, Object>> pushRegistrations = new ConcurrentHashMap<>();

  SdkApi(HttpServer http) {
    seed = readSeed();
    http.createContext(PATH + "/", this::handle);
    served = this;
  }

  private Map<String, Object> readSeed() {
    try (InputStream in = seedStream()) {
      return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
          new TypeToken<Map<String, Object>>() {}.getType());
    } catch (IOException e) {
      throw new IllegalStateException("sdk-seed.json", e);
    }
  }

  private static InputStream seedStream() throws IOException {
    InputStream in = SdkApi.class.getResourceAsStream("sdk-seed.json");
    return in != null ? in : Files.newInputStream(new File("stubs/server/stubserver/sdk-seed.json").toPath());
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String token = ex.getRequestHeaders().getFirst("X-Roko-Api-Token");
      if (token == null || token.isEmpty()) {
        reply(ex, 401, error("no API token"));
        return;
      }
      String path = ex.getRequestURI().getPath().substring(PATH.length());
      String method = ex.getRequestMethod();
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      String device = ex.getRequestHeaders().getFirst("X-Roko-Device-Id");
      String sessionKey = ex.getRequestHeaders().getFirst("X-Roko-Session-Key");
      Map<String, Object> body = readBody(ex);
      String[] parts = path.split("/");
      String last = parts[parts.length - 1];

      if (path.equals("/usersession/user") && method.equals("GET")) {
        reply(ex, 200, data(currentUser(device, sessionKey)));
      } else if (path.equals("/usersession/user/customProperties") && method.equals("PUT")) {
        Map<String, Object> user = currentUser(device, sessionKey);
        customProperties(user).putAll(body);
        reply(ex, 200, data(user));
      } else if (path.equals("/usersession/setUserCmd") && method.equals("POST")) {
        String name = (String) body.get("UserName");
        remember(device, (String) body.get("ApplicationSessionUuid"));
        Map<String, Object> user = users.computeIfAbsent(name, n -> newUser(n, "named"));
        if (body.get("ReferralCode") != null) {
          user.put("referralCode", body.get("ReferralCode"));
        }
        reply(ex, 200, login(name));
      } else if (path.equals("/usersession") && method.equals("POST")) {
        Map<String, Object> user = users.get((String) body.get("login"));
        if (user == null || !String.valueOf(body.get("password")).equals(user.get("password"))) {
          reply(ex, 401, error("wrong login or password"));
        } else {
          reply(ex, 200, login((String) user.get("name")));
        }
      } else if (path.equals("/usersession") && method.equals("DELETE")) {
        if (sessionKey == null || sessionKeys.remove(sessionKey) == null) {
          reply(ex, 401, error("no session"));
        } else {
          reply(ex, 200, success());
        }
      } else if (path.equals("/users/actions/register") && method.equals("POST")) {
        String name = (String) body.get("username");
        if (name == null || users.containsKey(name)) {
          reply(ex, 400, error("user name taken or missing"));
          return;
        }
        Map<String, Object> user = newUser(name, "named");
        user.put("password", body.get("password"));
        user.put("email", body.get("email"));
        users.put(name, user);
        reply(ex, 200, data(user));
      } else if (path.equals("/usersession/actions/bindApplicationSession") && method.equals("POST")) {
        remember(device, (String) body.get("applicationSessionUUID"));
        reply(ex, 200, success());
      } else if (path.equals("/events") && method.equals("POST")) {
        remember(device, (String) body.get("applicationSessionUUID"));
        for (Object event : (List<?>) body.get("events")) {
          @SuppressWarnings("unchecked")
          Map<String, Object> received = new LinkedHashMap<>((Map<String, Object>) event);
          received.put("applicationSessionUUID", body.get("applicationSessionUUID"));
          received.put("deviceId", device);
          events.add(received);
        }
        reply(ex, 200, success());
      } else if (path.startsWith("/eventactions") && method.equals("GET")) {
        remember(device, query.get("applicationSessionUUID"));
        reply(ex, 200, data(seed.get("eventActions")));
      } else if (path.startsWith("/notifications/") && method.equals("GET")) {
        replySeeded(ex, "notifications", last);
      } else if (path.startsWith("/overlays/") && method.equals("GET")) {
        replySeeded(ex, "overlays", last);
      } else if (path.startsWith("/promo/campaigns/") && method.equals("GET")) {
        replySeeded(ex, "promoCampaigns", last);
      } else if (path.startsWith("/push/registrations/") && method.equals("POST")) {
        pushRegistrations.put(last, body);
        reply(ex, 200, success());
      } else {
        reply(ex, 404, error("no such call: " + method + " " + path));
      }
    } catch (RuntimeException e) {
      reply(ex, 400, error(e.toString()));
    }
  }

  private void remember(String device, String applicationSession) {
    if (device != null && applicationSession != null) {
      sessionsByDevice.put(device, applicationSession);
    }
  }

  private Map<String, Object> currentUser(String device, String sessionKey) {
    String name = sessionKey == null ? null : sessionKeys.get(sessionKey);
    if (name != null && users.containsKey(name)) {
      return users.get(name);
    }
    return users.computeIfAbsent(String.valueOf(device), d -> newUser(d, "anonymous"));
  }

  private static Map<String, Object> newUser(String name, String type) {
    Map<String, Object> user = new ConcurrentHashMap<>();
    user.put("name", name);
    user.put("userType", type);
    user.put("customProperties", new ConcurrentHashMap<String, Object>());
    return user;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> customProperties(Map<String, Object> user) {
    return (Map<String, Object>) user.get("customProperties");
  }

  /** A new session for the user: LoginData with key, expiry and server time. */
  private Map<String, Object> login(String name) {
    String key = UUID.randomUUID().toString();
    sessionKeys.put(key, name);
    long now = System.currentTimeMillis();
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("sessionKey", key);
    data.put("sessionExpirationDate", iso(now + SESSION_MILLIS));
    data.put("currentDate", iso(now));
    data.put("user", users.get(name));
    Map<String, Object> result = success();
    result.put("data", data);
    return result;
  }

  @SuppressWarnings("unchecked")
  private void replySeeded(HttpExchange ex, String kind, String id) throws IOException {
    Object item = ((Map<String, Object>) seed.get(kind)).get(id);
    if (item == null) {
      reply(ex, 404, error(kind + " " + id + " not found"));
    } else {
      reply(ex, 200, data(item));
    }
  }

  private static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static Map<String, Object> success() {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("apiStatusCode", "Success");
    return result;
  }

  private static Map<String, Object> data(Object data) {
    Map<String, Object> result = success();
    result.put("data", data);
    return result;
  }

  private static Map<String, Object> error(String message) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("apiStatusCode", "Error");
    result.put("apiStatusMessage", message);
    return result;
  }

  private Map<String, Object> readBody(HttpExchange ex) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    try (InputStream in = ex.getRequestBody()) {
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
    }
    String text = bytes.toString("UTF-8").trim();
    if (!text.startsWith("{")) {
      return new LinkedHashMap<>();
    }
    Reader reader = new java.io.StringReader(text);
    return gson.fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
      }
    }
    return query;
  }

  private void reply(HttpExchange ex, int code, Object body) throws IOException {
    byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
