/*
 * Stand-in for the in-app SDK's server (com.fendavan.sdk, base URL set in the SDK's stored
 * apiUrl preference, e.g. StubServer.BASE_URL + "sdk"): device sessions and users, login and
 * logout, events, event actions (campaigns), notifications, overlays, promo campaigns and push
 * registrations; and the feature calls: Instabot chats and their answers, deep links, promo codes,
 * referral codes with their discounts and rewards, share and invite settings. Configuration
 * (event actions, notifications, overlays, promo campaigns and codes, conversations, referral
 * program, share and invite settings, whose channels' pictures are the share-<channel>.png files under
 * /images/) is seeded from sdk-seed.json beside this file; everything
 * the SDK sends or creates is kept in memory and answered from. Requests without the SDK's API
 * token header are refused.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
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
import java.util.concurrent.atomic.AtomicLong;
import java.net.URLDecoder;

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
  /** Started Instabot chats by chat id, each with its conversation id and the responses set on it. */
  public final Map<Long, Map<String, Object>> chats = new ConcurrentHashMap<>();
  /** Created deep links by their vanity path (the link's path without the leading slash). */
  public final Map<String, Map<String, Object>> links = new ConcurrentHashMap<>();
  /** Referral discounts and rewards by id. */
  public final Map<Long, Map<String, Object>> discounts = new ConcurrentHashMap<>();
  /** Promo codes by code, seeded; their status changes when used. */
  private final Map<String, Map<String, Object>> promoCodes = new ConcurrentHashMap<>();
  private final AtomicLong ids = new AtomicLong(1000);

  SdkApi(HttpServer http) {
    seed = gson.fromJson(BackendApi.readData("sdk-seed.json"), new TypeToken<Map<String, Object>>() {}.getType());
    for (Object code : ((Map<?, ?>) seed.get("promoCodes")).values()) {
      @SuppressWarnings("unchecked")
      Map<String, Object> promo = new ConcurrentHashMap<>((Map<String, Object>) code);
      promoCodes.put((String) promo.get("promoCode"), promo);
    }
    http.createContext(PATH + "/", this::handle);
    // the share channels' pictures (share-<channel>.png beside this file), served without the token
    http.createContext("/images/", ex -> {
      String name = ex.getRequestURI().getPath().substring("/images/".length());
      try {
        if (!name.matches("share-[a-z]+\\.png")) {
          throw new IllegalStateException(name);
        }
        BackendApi.send(ex, 200, "image/png", BackendApi.readBytes(name));
      } catch (IllegalStateException e) {
        reply(ex, 404, error("no image " + name));
      }
    });
    served = this;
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
          user.put("referredWith", body.get("ReferralCode"));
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
        List<Map<String, Object>> actions = new ArrayList<>();
        for (Object action : (List<?>) seed.get("eventActions")) {
          @SuppressWarnings("unchecked")
          Map<String, Object> resolved = new LinkedHashMap<>((Map<String, Object>) action);
          if (resolved.get("conversation") != null) {
            resolved.put("conversation", seeded("conversations", ((Map<?, ?>) resolved.get("conversation")).get("objectId")));
          }
          actions.add(resolved);
        }
        reply(ex, 200, data(actions));
      } else if (path.startsWith("/notifications/") && method.equals("GET")) {
        replySeeded(ex, "notifications", last);
      } else if (path.startsWith("/overlays/") && method.equals("GET")) {
        replySeeded(ex, "overlays", last);
      } else if (path.startsWith("/promo/campaigns/") && method.equals("GET")) {
        replySeeded(ex, "promoCampaigns", last);
      } else if (path.startsWith("/push/registrations/") && method.equals("POST")) {
        pushRegistrations.put(last, body);
        reply(ex, 200, success());
      } else if (!features(ex, method, path, query, body, currentUser(device, sessionKey))) {
        reply(ex, 404, error("no such call: " + method + " " + path));
      }
    } catch (RuntimeException e) {
      reply(ex, 400, error(e.toString()));
    }
  }

  /** The feature modules' calls; false when the path is none of them. */
  @SuppressWarnings("unchecked")
  private boolean features(HttpExchange ex, String method, String path, Map<String, String> query,
      Map<String, Object> body, Map<String, Object> user) throws IOException {
    String[] parts = path.split("/");
    String last = parts[parts.length - 1];
    if (path.equals("/instabot/conversations/startChatCmd") && method.equals("POST")) {
      Object conversation = seeded("conversations", query.get("conversationId"));
      if (conversation == null) {
        reply(ex, 404, error("no conversation " + query.get("conversationId")));
        return true;
      }
      Map<String, Object> chat = new ConcurrentHashMap<>();
      long id = ids.incrementAndGet();
      chat.put("objectId", id);
      chat.put("conversationId", Long.valueOf(query.get("conversationId")));
      chat.put("user", user.get("name"));
      if (query.get("eventActionId") != null) {
        chat.put("eventActionId", Long.valueOf(query.get("eventActionId")));
      }
      chats.put(id, chat);
      Map<String, Object> answer = new LinkedHashMap<>(chat);
      if (String.valueOf(query.get("resolve")).contains("conversation")) {
        answer.put("conversation", conversation);
      }
      reply(ex, 200, data(answer));
    } else if (path.equals("/instabot/conversations/setChatResponseCmd") && method.equals("POST")) {
      Map<String, Object> chat = chats.get(Long.valueOf(query.get("chatId")));
      if (chat == null) {
        reply(ex, 404, error("no chat " + query.get("chatId")));
        return true;
      }
      chat.put("response", body);
      reply(ex, 200, data(chat));
    } else if (path.startsWith("/instabot/conversations/") && method.equals("GET")) {
      replySeeded(ex, "conversations", last);
    } else if (path.equals("/deeplinking/links/generateLinkCmd") && method.equals("POST")) {
      Map<String, Object> link = new ConcurrentHashMap<>(body);
      long id = ids.incrementAndGet();
      String vanity = "l" + Long.toString(id, 36) + UUID.randomUUID().toString().substring(0, 4);
      link.put("objectId", String.valueOf(id));
      link.put("link", "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + vanity);
      link.put("channel", Collections.singletonMap("name", body.get("channelName")));
      if (body.get("Name") != null) {
        link.put("name", body.get("Name"));
      }
      links.put(vanity, link);
      reply(ex, 200, data(link));
    } else if (path.equals("/deeplinking/links/getByVanityLinkCmd") && method.equals("GET")) {
      String vanity = URLDecoder.decode(String.valueOf(query.get("link")), "UTF-8").split("\\?")[0];
      Map<String, Object> link = links.get(vanity);
      if (link == null) {
        reply(ex, 404, error("no link " + vanity));
      } else {
        link.put("clicks", ((Number) link.getOrDefault("clicks", 0)).intValue() + 1);
        reply(ex, 200, data(link));
      }
    } else if (path.startsWith("/deeplinking/links/") && method.equals("GET")) {
      Map<String, Object> found = null;
      for (Map<String, Object> link : links.values()) {
        if (last.equals(link.get("objectId"))) {
          found = link;
        }
      }
      if (found == null) {
        reply(ex, 404, error("no link " + last));
      } else {
        reply(ex, 200, data(found));
      }
    } else if (path.equals("/promo/promoCodes") && method.equals("GET")) {
      reply(ex, 200, data(new ArrayList<>(promoCodes.values())));
    } else if (path.startsWith("/promo/discounts/")) {
      Map<String, Object> promo = promoCodes.get(parts[3]);
      if (promo == null) {
        reply(ex, 404, error("no promo code " + parts[3]));
      } else if (method.equals("GET")) {
        reply(ex, 200, data(promo));
      } else if (!"active".equals(promo.get("status"))) {
        reply(ex, 400, error("promo code " + parts[3] + " is " + promo.get("status")));
      } else {
        promo.put("status", "used");
        reply(ex, 200, success());
      }
    } else if (path.equals("/referrals/settings/invite") || path.equals("/referrals/settings/share")
        || path.equals("/share/settings")) {
      reply(ex, 200, data(((Map<String, Object>) seed.get("settings")).get(path)));
    } else if (path.startsWith("/referrals/referralCodes/")) {
      Map<String, Object> referrer = userWithCode(parts[3]);
      Map<String, Object> program = (Map<String, Object>) seed.get("referralProgram");
      if (referrer == null) {
        reply(ex, 404, error("no referral code " + parts[3]));
      } else if (method.equals("GET")) {
        Map<String, Object> info = new LinkedHashMap<>(program);
        info.put("referrerUser", ref(referrer));
        reply(ex, 200, data(info));
      } else if (path.endsWith("/activateReferralCmd")) {
        Map<String, Object> discount = discount(user, referrer, "recipientDiscount", parts[3]);
        reply(ex, 200, data(Collections.singletonMap("discount", ref(discount))));
      } else {
        Map<String, Object> reward = discount(referrer, user, "referralDiscount", parts[3]);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("discount", ref(reward));
        result.put("referrerUser", ref(referrer));
        reply(ex, 200, data(result));
      }
    } else if (path.equals("/referrals/discounts") && method.equals("GET")) {
      reply(ex, 200, data(discountsOf(user, "recipientDiscount", false)));
    } else if (path.startsWith("/referrals/discounts/") || path.startsWith("/usersession/user/referral/discounts/")
        || path.startsWith("/usersession/user/referral/rewards/") && parts.length > 5) {
      Map<String, Object> discount = discounts.get(Long.valueOf(parts[parts.length - 2]));
      if (discount == null || !Boolean.TRUE.equals(discount.get("canBeUsed")) && !last.equals("issueRewardCmd")) {
        reply(ex, 400, error("no usable discount " + parts[parts.length - 2]));
        return true;
      }
      Map<String, Object> ambassador = userById(discount.get("ambassadorUser"));
      if (last.equals("issueRewardCmd") || "true".equals(query.get("issueReward"))) {
        discount(ambassador, user, "referralDiscount", (String) discount.get("referralCode"));
      }
      if (!last.equals("issueRewardCmd")) {
        discount.put("canBeUsed", false);
        discount.put("redeemDiscountDate", iso(System.currentTimeMillis()));
      }
      if (last.equals("redeemDiscountCmd")) {
        Map<String, Object> referring = new LinkedHashMap<>();
        referring.put("userName", ambassador.get("name"));
        referring.put("redeemDiscountDate", discount.get("redeemDiscountDate"));
        reply(ex, 200, data(referring));
      } else {
        reply(ex, 200, success());
      }
    } else if (path.equals("/usersession/user/referral/getDiscountCmd") && method.equals("POST")) {
      Map<String, Object> program = (Map<String, Object>) seed.get("referralProgram");
      Map<String, Object> info = new LinkedHashMap<>();
      info.put("name", program.get("incentiveName"));
      info.put("discount", description((Map<String, Object>) program.get("recipientDiscount")));
      info.put("reward", description((Map<String, Object>) program.get("referralDiscount")));
      Map<String, Object> referral = new LinkedHashMap<>();
      referral.put("info", info);
      List<Map<String, Object>> own = discountsOf(user, "recipientDiscount", "true".equals(query.get("unusedOnly")));
      Map<String, Object> result = new LinkedHashMap<>();
      if (own.isEmpty()) {
        result.put("errorMessage", "no referral discount");
      } else {
        Map<String, Object> discount = own.get(own.size() - 1);
        referral.put("discount", discount);
        Map<String, Object> referring = new LinkedHashMap<>();
        referring.put("userName", userById(discount.get("ambassadorUser")).get("name"));
        referring.put("redeemDiscountDate", discount.get("redeemDiscountDate"));
        referral.put("referringUser", referring);
      }
      result.put("referralProgram", referral);
      reply(ex, 200, data(result));
    } else if (path.equals("/usersession/user/referral/users") && method.equals("GET")) {
      List<Map<String, Object>> referred = new ArrayList<>();
      for (Map<String, Object> discount : discounts.values()) {
        if (discount.get("type").equals("recipientDiscount") && ref(user).equals(discount.get("ambassadorUser"))) {
          Map<String, Object> entry = new LinkedHashMap<>();
          entry.put("userName", userById(discount.get("user")).get("name"));
          entry.put("redeemDiscountDate", discount.get("redeemDiscountDate"));
          referred.add(entry);
        }
      }
      Map<String, Object> result = data(referred);
      result.put("totalCount", referred.size());
      reply(ex, 200, result);
    } else if (path.startsWith("/usersession/user/referral/rewards") && method.equals("GET")) {
      reply(ex, 200, data(discountsOf(user, "referralDiscount", "true".equals(query.get("unusedOnly")))));
    } else {
      return false;
    }
    return true;
  }

  /** A new discount (kind recipientDiscount or referralDiscount) of the program for the user. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> discount(Map<String, Object> owner, Map<String, Object> other, String kind, String code) {
    Map<String, Object> terms = (Map<String, Object>) ((Map<String, Object>) seed.get("referralProgram")).get(kind);
    Map<String, Object> discount = new ConcurrentHashMap<>();
    long id = ids.incrementAndGet();
    discount.put("objectId", id);
    discount.put("type", kind);
    discount.put("value", terms.get("discountValue"));
    discount.put("limit", terms.get("limit"));
    discount.put("user", ref(owner));
    discount.put("ambassadorUser", ref(kind.equals("recipientDiscount") ? other : owner));
    discount.put("isRegistrationUser", false);
    discount.put("canBeUsed", true);
    discount.put("referralCode", code);
    discount.put("createDate", iso(System.currentTimeMillis()));
    discounts.put(id, discount);
    return discount;
  }

  private List<Map<String, Object>> discountsOf(Map<String, Object> user, String kind, boolean unusedOnly) {
    List<Map<String, Object>> found = new ArrayList<>();
    for (long id : new java.util.TreeSet<>(discounts.keySet())) {
      Map<String, Object> discount = discounts.get(id);
      if (kind.equals(discount.get("type")) && ref(user).equals(discount.get("user"))
          && (!unusedOnly || Boolean.TRUE.equals(discount.get("canBeUsed")))) {
        found.add(discount);
      }
    }
    return found;
  }

  private static Map<String, Object> description(Map<String, Object> terms) {
    Map<String, Object> description = new LinkedHashMap<>();
    description.put("enabled", terms.get("isDiscountEnabled"));
    description.put("value", terms.get("discountValue"));
    description.put("type", terms.get("discountType"));
    return description;
  }

  private static Map<String, Object> ref(Map<String, Object> object) {
    return Collections.singletonMap("objectId", object.get("objectId"));
  }

  private Map<String, Object> userWithCode(String code) {
    for (Map<String, Object> user : users.values()) {
      if (code.equals(user.get("referralCode"))) {
        return user;
      }
    }
    return null;
  }

  private Map<String, Object> userById(Object ref) {
    for (Map<String, Object> user : users.values()) {
      if (ref(user).equals(ref)) {
        return user;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private Object seeded(String kind, Object id) {
    return ((Map<String, Object>) seed.get(kind)).get(id instanceof Number ? String.valueOf(((Number) id).longValue()) : String.valueOf(id));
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

  private Map<String, Object> newUser(String name, String type) {
    Map<String, Object> user = new ConcurrentHashMap<>();
    long id = ids.incrementAndGet();
    user.put("objectId", id);
    user.put("name", name);
    user.put("userType", type);
    if (type.equals("named")) {
      // every named user gets a code of its own to refer others with
      user.put("referralCode", name.replaceAll("\\W", "").toUpperCase(Locale.US) + id);
    }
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

  private void replySeeded(HttpExchange ex, String kind, String id) throws IOException {
    Object item = seeded(kind, id);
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
    String text;
    try (InputStream in = ex.getRequestBody()) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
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
