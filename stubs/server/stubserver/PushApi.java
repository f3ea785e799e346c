/*
 * Stand-in for the push server that the app's push library (hu.meldalio.push) talks to, served by StubServer
 * under /push/ (the app's pushBaseUrl resource points there). It keeps in memory the device registrations that
 * the login and channel calls send, the confirmation tokens it issued and the devices that confirmed them, the
 * message bodies it keeps for pushes sent with dataOnServer, and the events the devices report; it answers
 * with the statuses the library handles. The Basic Authorization header must be present; its API key is
 * neither decoded nor checked. Sending a push goes through FCM, which isn't here: tests deliver the push to
 * the app's messaging service themselves, with what this server issued or keeps.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushApi {

  private static final Gson GSON = new Gson();
  private static PushApi instance;

  private final Map<String, Map<String, Object>> registrations = new HashMap<>();
  private final Map<String, String> issuedTokens = new HashMap<>();
  private final Set<String> confirmed = new HashSet<>();
  private final Map<String, String> messageBodies = new HashMap<>();
  private final List<Map<String, Object>> events = new ArrayList<>();

  /** Serves the push API on the given server; called once from StubServer's constructor. */
  static void register(HttpServer http) {
    instance = new PushApi();
    http.createContext("/push/", instance::handle);
  }

  /** The running push server (after StubServer.ensureStarted()). */
  public static PushApi get() {
    return instance;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().substring("/push/".length()).split("/");
    boolean post = "POST".equals(exchange.getRequestMethod());
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    Object body = post ? parse(exchange.getRequestBody()) : null;
    int status;
    Object answer = null;
    synchronized (this) {
      if (auth == null || !auth.startsWith("Basic ")) {
        status = 401;
      } else if (post && path.length == 1 && path[0].equals("login")) {
        String deviceId = deviceId(body);
        status = deviceId == null ? 400 : 201;
        if (deviceId != null) {
          registrations.put(deviceId, asMap(body));
          answer = Collections.singletonMap("channels", asMap(body).get("channels"));
        }
      } else if (post && path.length == 3 && path[0].equals("devices")) {
        status = device(path[1], path[2], body);
      } else if (!post && path.length == 2 && path[0].equals("messages")) {
        String kept = messageBodies.get(path[1]);
        status = kept == null ? 404 : 200;
        answer = kept == null ? null : Collections.singletonMap("body", kept);
      } else if (post && path.length == 1 && path[0].equals("events")) {
        status = events(body);
      } else {
        status = 404;
      }
    }
    byte[] out = (answer == null ? "{}" : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream stream = exchange.getResponseBody()) {
      stream.write(out);
    }
  }

  /** channels, delete and confirmation calls of a registered device. */
  private int device(String deviceId, String call, Object body) {
    if (!registrations.containsKey(deviceId)) {
      return 404;
    }
    switch (call) {
      case "channels":
        if (!deviceId.equals(deviceId(body))) {
          return 400;
        }
        registrations.put(deviceId, asMap(body));
        return 200;
      case "delete":
        registrations.remove(deviceId);
        confirmed.remove(deviceId);
        return 200;
      case "confirmation":
        String token = issuedTokens.get(deviceId);
        Object hashed = body instanceof Map ? ((Map<?, ?>) body).get("hashedToken") : null;
        if (token == null || !sha512(token + ":" + deviceId).equals(hashed)) {
          return 400;
        }
        issuedTokens.remove(deviceId);
        confirmed.add(deviceId);
        return 200;
      default:
        return 404;
    }
  }

  private int events(Object body) {
    if (!(body instanceof List)) {
      return 400;
    }
    List<Map<String, Object>> batch = new ArrayList<>();
    for (Object event : (List<?>) body) {
      Map<String, Object> map = asMap(event);
      if (map == null || map.get("messageId") == null || map.get("deviceId") == null
          || !("RECEIVED".equals(map.get("event")) || "OPENED".equals(map.get("event"))
              || "DISMISSED".equals(map.get("event")))) {
        return 400;
      }
      batch.add(map);
    }
    events.addAll(batch);
    return 200;
  }

  // what the push server's sending side does; FCM would carry the results to the device

  /** A new confirmation token for a registered device (sent to it in a "confirmation" push). */
  public synchronized String issueConfirmationToken(String deviceId) {
    String token = UUID.randomUUID().toString();
    issuedTokens.put(deviceId, token);
    return token;
  }

  /** Keeps the body of a push sent with dataOnServer, for the device to fetch. */
  public synchronized void keepMessageBody(String messageId, String body) {
    messageBodies.put(messageId, body);
  }

  // what the server holds

  public synchronized Map<String, Map<String, Object>> registrations() {
    return new HashMap<>(registrations);
  }

  public synchronized boolean isConfirmed(String deviceId) {
    return confirmed.contains(deviceId);
  }

  public synchronized List<Map<String, Object>> events() {
    return new ArrayList<>(events);
  }

  private static Object parse(InputStream in) throws IOException {
    try {
      return GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Object.class);
    } catch (RuntimeException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asMap(Object json) {
    return json instanceof Map ? (Map<String, Object>) json : null;
  }

  private static String deviceId(Object registration) {
    Map<String, Object> map = asMap(registration);
    Map<String, Object> device = map == null ? null : asMap(map.get("device"));
    Object id = device == null ? null : device.get("deviceId");
    return id instanceof String && !((String) id).isEmpty() ? (String) id : null;
  }

  private static String sha512(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
