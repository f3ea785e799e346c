/*
 * Stand-in for the app's own backend (the server behind hu.meldalio.futotarsbackend) and for the setup
 * (version config) JSON that util/component/VersionChecker fetches. Under /backend/: login by e-mail and
 * password or by single sign-on e-mail, core data changed since a time (seeded from backend-seed.json),
 * user data sync (sessions, planned movements, user, settings) and the measurements of a session. Under
 * /setup/: version-config.json. /docs/privacy.pdf (privacy.pdf) and the web PDF viewer page /pdfviewer/?file=
 * (pdfviewer.html), which shows the document that file names. Every /backend/ call needs the X-API-KEY header; user data and
 * measurements need HTTP basic "e-mail : session id" from a login. Everything it receives stays in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class BackendApi {

  /** The key the app sends in X-API-KEY (its string resource backend_x_api_key). */
  static final String API_KEY = "loopback-stub-key";

  private static final String[] CORE_LISTS = {"clientProperties", "sports", "sportUnitTypes", "news", "races",
      "trainingPlans", "trainingPlanTypes", "trainingPlanDays", "trainingPlanDayUnits"};

  private final Gson gson = new GsonBuilder().serializeNulls().create();
  private final AtomicLong ids = new AtomicLong(1000);

  /** core data: list name -> id -> item, and when each item last changed */
  private final Map<String, Map<Long, JsonObject>> core = new LinkedHashMap<>();
  private final Map<String, Map<Long, Long>> coreChanged = new HashMap<>();
  private final String versionConfig;

  private final Map<String, Account> accountsByEmail = new HashMap<>();
  private final Map<String, Account> accountsBySession = new HashMap<>();
  /** "trainingSessions" / "plannedMovements" -> server id -> record */
  private final Map<String, Map<Long, Entry>> userData = new HashMap<>();
  /** session id -> measurement type -> measurement */
  private final Map<Long, Map<String, JsonObject>> measurements = new HashMap<>();

  static class Account {
    long id;
    String email;
    String password;
    JsonObject user;
    JsonObject settings;
    long userChanged;
    long settingsChanged;
  }

  static class Entry {
    long userId;
    long clientId;
    long changed;
    boolean deleted;
    JsonObject item;
  }

  static class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  BackendApi(HttpServer http) {
    long now = System.currentTimeMillis();
    JsonObject seed = new JsonParser().parse(readData("backend-seed.json")).getAsJsonObject();
    for (String list : CORE_LISTS) {
      Map<Long, JsonObject> items = new LinkedHashMap<>();
      Map<Long, Long> changed = new HashMap<>();
      if (seed.has(list)) {
        for (JsonElement item : seed.getAsJsonArray(list)) {
          long id = item.getAsJsonObject().get("id").getAsLong();
          items.put(id, item.getAsJsonObject());
          changed.put(id, now);
        }
      }
      core.put(list, items);
      coreChanged.put(list, changed);
    }
    userData.put("trainingSessions", new HashMap<>());
    userData.put("plannedMovements", new HashMap<>());
    versionConfig = readData("version-config.json");
    http.createContext("/backend/", this::handle);
    http.createContext("/setup/version-config.json", exchange -> send(exchange, 200, versionConfig));
    // the privacy document, and the web viewer page that shows the document its file parameter names
    byte[] privacy = readBytes("privacy.pdf");
    String viewer = readData("pdfviewer.html");
    http.createContext("/docs/privacy.pdf", exchange -> send(exchange, 200, "application/pdf", privacy));
    http.createContext("/pdfviewer/", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String file = query == null || !query.contains("file=") ? "" : query.substring(query.indexOf("file=") + 5);
      file = file.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
      send(exchange, 200, "text/html; charset=utf-8", viewer.replace("FILE_URL", file).getBytes(StandardCharsets.UTF_8));
    });
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/backend/".length());
    String method = exchange.getRequestMethod();
    try {
      if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
        throw new Failure(403, "wrong API key");
      }
      JsonElement result;
      synchronized (this) {
        if (method.equals("POST") && (path.equals("login") || path.equals("login/sso"))) {
          result = login(body(exchange).getAsJsonObject());
        } else if (method.equals("GET") && path.equals("coredata")) {
          result = coreData(queryLong(exchange, "lastSync"));
        } else if (method.equals("POST") && path.equals("userdata/sync")) {
          result = sync(account(exchange), body(exchange).getAsJsonObject());
        } else if (path.matches("trainingsessions/-?\\d+/measurements")) {
          Account account = account(exchange);
          long sessionId = Long.parseLong(path.split("/")[1]);
          Entry session = userData.get("trainingSessions").get(sessionId);
          if (session == null || session.deleted || session.userId != account.id) {
            throw new Failure(404, "no training session " + sessionId);
          }
          if (method.equals("POST")) {
            result = saveMeasurements(sessionId, body(exchange).getAsJsonArray());
          } else {
            result = gson.toJsonTree(measurements.getOrDefault(sessionId, new HashMap<>()).values());
          }
        } else {
          throw new Failure(404, method + " " + path);
        }
      }
      send(exchange, 200, gson.toJson(result));
    } catch (Failure failure) {
      JsonObject error = new JsonObject();
      error.addProperty("message", failure.getMessage());
      send(exchange, failure.status, gson.toJson(error));
    } catch (RuntimeException e) {
      send(exchange, 400, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
    }
  }

  /** Looks up or creates the account of the e-mail; a password, when sent, must match the one it was set up with. */
  private JsonObject login(JsonObject request) throws Failure {
    String email = string(request, "email");
    String password = string(request, "password");
    if (email == null || email.trim().isEmpty()) {
      throw new Failure(400, "e-mail missing");
    }
    Account account = accountsByEmail.get(email.trim().toLowerCase());
    if (account == null) {
      account = new Account();
      account.id = ids.incrementAndGet();
      account.email = email.trim();
      account.user = new JsonObject();
      account.user.addProperty("id", account.id);
      account.user.addProperty("email", account.email);
      account.userChanged = System.currentTimeMillis();
      accountsByEmail.put(account.email.toLowerCase(), account);
    }
    if (password != null && !password.isEmpty()) {
      if (account.password == null) {
        account.password = password;
      } else if (!account.password.equals(password)) {
        throw new Failure(401, "wrong e-mail or password");
      }
    }
    String sessionId = UUID.randomUUID().toString();
    accountsBySession.put(sessionId, account);
    JsonObject response = new JsonObject();
    response.addProperty("sessionId", sessionId);
    response.add("user", account.user);
    response.add("settings", account.settings);
    return response;
  }

  private JsonObject coreData(long lastSync) {
    JsonObject response = new JsonObject();
    for (String list : CORE_LISTS) {
      JsonArray items = new JsonArray();
      for (Map.Entry<Long, JsonObject> item : core.get(list).entrySet()) {
        if (coreChanged.get(list).get(item.getKey()) > lastSync) {
          items.add(item.getValue());
        }
      }
      response.add(list, items);
      // nothing deletes core data here
      response.add("deleted" + Character.toUpperCase(list.charAt(0)) + list.substring(1), new JsonArray());
    }
    return response;
  }

  /**
   * Takes the client's changes (new items get server ids, the client id is echoed once), then answers with
   * what changed for this user since the request's lastSync, the client's own updates left out.
   */
  private JsonObject sync(Account account, JsonObject request) {
    long now = System.currentTimeMillis();
    long lastSync = request.has("lastSync") && !request.get("lastSync").isJsonNull() ? request.get("lastSync").getAsLong() : 0L;
    JsonObject response = new JsonObject();
    JsonArray errors = new JsonArray();
    for (String list : new String[] {"trainingSessions", "plannedMovements"}) {
      Map<Long, Entry> entries = userData.get(list);
      Map<Long, Long> sentNow = new HashMap<>();
      for (JsonElement element : array(request, list)) {
        JsonObject item = element.getAsJsonObject();
        long id = number(item, "id");
        long clientId = number(item, "clientId");
        Entry entry = entries.get(id);
        if (id > 0 && (entry == null || entry.userId != account.id)) {
          errors.add(error(list, id, clientId, "unknown id"));
          continue;
        }
        if (id <= 0) {
          if (clientId == 0) {
            errors.add(error(list, id, clientId, "neither id nor client id"));
            continue;
          }
          for (Map.Entry<Long, Entry> known : entries.entrySet()) {
            if (known.getValue().userId == account.id && known.getValue().clientId == clientId) {
              id = known.getKey();   // sent again after a lost answer
            }
          }
          if (id <= 0) {
            id = ids.incrementAndGet();
          }
          entry = entries.computeIfAbsent(id, key -> new Entry());
          entry.clientId = clientId;
        }
        item.addProperty("id", id);
        item.addProperty("userId", account.id);
        item.addProperty("clientId", 0L);
        entry.userId = account.id;
        entry.item = item;
        entry.changed = now;
        entry.deleted = false;
        sentNow.put(id, clientId);
      }
      String deletedList = "deleted" + Character.toUpperCase(list.charAt(0)) + list.substring(1);
      for (JsonElement element : array(request, deletedList)) {
        Entry entry = entries.get(element.getAsLong());
        if (entry != null && entry.userId == account.id && !entry.deleted) {
          entry.deleted = true;
          entry.changed = now;
        }
      }
      JsonArray changed = new JsonArray();
      JsonArray deleted = new JsonArray();
      for (Map.Entry<Long, Entry> known : entries.entrySet()) {
        Entry entry = known.getValue();
        if (entry.userId != account.id || entry.changed <= lastSync) {
          continue;
        }
        if (entry.deleted) {
          deleted.add(known.getKey());
        } else if (!sentNow.containsKey(known.getKey()) || sentNow.get(known.getKey()) != 0) {
          JsonObject item = entry.item.deepCopy();
          item.addProperty("clientId", sentNow.containsKey(known.getKey()) ? sentNow.get(known.getKey()) : 0L);
          changed.add(item);
        }
      }
      response.add(list, changed);
      response.add(deletedList, deleted);
    }
    boolean userSent = request.has("user") && !request.get("user").isJsonNull();
    boolean settingsSent = request.has("settings") && !request.get("settings").isJsonNull();
    if (userSent) {
      account.user = request.getAsJsonObject("user");
      account.user.addProperty("id", account.id);
      account.user.addProperty("email", account.email);
      account.userChanged = now;
    }
    if (settingsSent) {
      account.settings = request.getAsJsonObject("settings");
      account.settings.addProperty("id", account.id);
      account.settings.addProperty("userId", account.id);
      account.settingsChanged = now;
    }
    response.add("user", !userSent && account.userChanged > lastSync ? account.user : null);
    response.add("settings", !settingsSent && account.settings != null && account.settingsChanged > lastSync ? account.settings : null);
    response.add("customTrainings", new JsonArray());
    response.add("deletedCustomTrainings", new JsonArray());
    response.add("vouchers", new JsonArray());
    response.add("errors", errors);
    response.addProperty("lastSync", now);
    return response;
  }

  /** Keeps one measurement of each type (POI, LapTime) per session; a new upload replaces the old. */
  private JsonObject saveMeasurements(long sessionId, JsonArray sent) {
    JsonArray errors = new JsonArray();
    Map<String, JsonObject> kept = measurements.computeIfAbsent(sessionId, key -> new LinkedHashMap<>());
    for (JsonElement element : sent) {
      JsonObject measurement = element.getAsJsonObject();
      String type = string(measurement, "measurementTypeEnum");
      if (type == null || string(measurement, "data") == null) {
        errors.add(error("measurements", sessionId, 0L, "type or data missing"));
        continue;
      }
      measurement.addProperty("trainingSessionId", sessionId);
      measurement.addProperty("id", ids.incrementAndGet());
      kept.put(type, measurement);
    }
    JsonObject response = new JsonObject();
    response.add("errors", errors);
    return response;
  }

  private Account account(HttpExchange exchange) throws Failure {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization != null && authorization.startsWith("Basic ")) {
      String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
      Account account = credentials.length == 2 ? accountsBySession.get(credentials[1]) : null;
      if (account != null && account.email.equalsIgnoreCase(credentials[0])) {
        return account;
      }
    }
    throw new Failure(401, "not signed in");
  }

  private static JsonObject error(String entity, long id, long clientId, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("entity", entity);
    error.addProperty("id", id);
    error.addProperty("clientId", clientId);
    error.addProperty("message", message);
    return error;
  }

  private static JsonArray array(JsonObject object, String name) {
    return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
  }

  private static long number(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsLong() : 0L;
  }

  private static String string(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
  }

  private static long queryLong(HttpExchange exchange, String name) {
    String query = exchange.getRequestURI().getQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.startsWith(name + "=")) {
          return Long.parseLong(pair.substring(name.length() + 1));
        }
      }
    }
    return 0L;
  }

  private static JsonElement body(HttpExchange exchange) throws IOException {
    return new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** A data file beside this class: from the class path, else from stubs/server/stubserver/ under the working directory. */
  static String readData(String name) {
    return new String(readBytes(name), StandardCharsets.UTF_8);
  }

  static byte[] readBytes(String name) {
    try (InputStream in = BackendApi.class.getResourceAsStream(name) != null
        ? BackendApi.class.getResourceAsStream(name)
        : new FileInputStream(new File("stubs/server/stubserver", name))) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new IllegalStateException("stub data file " + name, e);
    }
  }
}
