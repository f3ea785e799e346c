/*
 * Queues analytics events, uploads them in batches on a background executor, and matches each
 * added event against downloaded event actions to show in-app content or Instabot conversations.
 * addEvents appends to the shared EventStorage and runs the matching. start schedules sendEvents
 * every five seconds, refreshes event actions at once, and refreshes them every fifteen minutes
 * while the app is in the foreground. sendEvents does nothing until the first event action
 * download has succeeded; after that it filters out invalid events, drains the queue into one
 * batch and, on failure, puts the batch back at the front unless the server answered with a 4xx.
 * The queue is guarded by the storage list's monitor and the action list by the class monitor.
 */
package com.fendavan.sdk.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.Path;
import com.fendavan.sdk.http.callbacks.LogOnOnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.push.inapp.InApp;
import com.fendavan.sdk.push.inapp.InAppType;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.fendavan.sdk.rokomobi.RokoLifecycle;
import com.fendavan.sdk.rokomobi.Settings;
import com.fendavan.sdk.tools.RokoTools;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class manages event sending at background thread.
 * To start events tracking add events via addEvents and run start method.
 */
public class RokoLogger {

    private static final String TAG = "RokoLogger";

    /**
     * Built on first use by client() from the settings' apiUrl.
     */
    private static RokoLoggerAPI client;

    /**
     * Timer that refreshes event actions. It is replaced on each foreground and cancelled and
     * nulled on background.
     */
    private static Timer updateEventActionsTimer;
    private static final String APP_OPEN = "appOpen";
    /**
     * Set after the first successful event action download. sendEvents returns early until then,
     * and app-open conversations are shown only while it is still false.
     */
    static boolean firstEventsActionsDownloaded;

    /**
     * Queue size at which addEvents triggers an immediate send instead of waiting for the next
     * periodic run.
     */
    private static final int MAX_EVENTS_COUNT = 50;
    // Access to pending events is synchronized on pendingEvents.asList(),
    // the internal list of the storage
    private static EventStorage pendingEvents = new EventStorage();
    /**
     * Seconds between scheduled sendEvents runs.
     */
    private static final long TRACKING_INTERVAL = 5;
    /**
     * Null until start() or setScheduledExecutorService() runs; while it is null, addEvents never
     * triggers an immediate send.
     */
    private static ScheduledExecutorService scheduledExecutorService;
    /**
     * Milliseconds between event action refreshes while the app is in the foreground.
     */
    private static int UPDATE_EVENT_ACTIONS_INTERVAL = 15 * 60 * 1000; // 15 minutes

    private static TimerFactory timerFactory = new TimerFactory();

    /**
     * Condition properties that checkConditions skips, compared with the lower-cased property
     * name. A condition on Country therefore never blocks a match.
     */
    private static Set<String> ignoreConditions = new HashSet<String>() {{
        add("city");
        add("region");
        add("country");
        add("ipadress");
    }};


    /**
     * Add events to stack to send them to a server during next tracking period.
     * If number of pending events reaches MAX_EVENTS_COUNT they will be sent immediately.
     * @param events to track
     */
    public static void addEvents(Event... events) {
        // A null array is ignored; otherwise its list view goes to the collection overload.
        if (events != null) {
            addEvents(Arrays.asList(events));
        }
    }

    /**
     * Add a collection of events to stack to send them to a server during next tracking period.
     * If number of pending events reaches MAX_EVENTS_COUNT they will be sent immediately.
     * @param eventsList list of events to track
     */
    public static void addEvents(Collection<Event> eventsList) {
        if (eventsList == null) {
            return;
        }
        // Holding the queue list's monitor keeps the add, the matching and the size check
        // consistent with sendEvents, which drains the queue under the same lock.
        synchronized (pendingEvents.asList()) {
            pendingEvents.addAll(eventsList);
            // Only the newly added events are matched, not the whole queue.
            checkEventActions(eventsList);
            // For example, 48 pending plus 3 new gives 51, which reaches 50, so one extra send
            // task is queued at once besides the periodic one.
            if (pendingEvents.size() >= MAX_EVENTS_COUNT && scheduledExecutorService != null) {
                // Before start() or setScheduledExecutorService() has run, the events stay queued
                // until the first run of the started executor.
                scheduledExecutorService.execute(loggerTask());
            }
        }
    }

    /**
     * Checks the events against the known event actions and shows the matching ones.
     * @param eventsList events to check
     */
    private static void checkEventActions(Collection<Event> eventsList) {
        if (eventsList == null) return;
        // The action list lives in settings. updateEventActions rebuilds it under the class
        // monitor, which the loop below also takes for each event.
        List<ResponseEventActions.EventAction> eventActions = RokoMobi.getSettings().eventActionList;

        for (Event event : eventsList) {
            synchronized (RokoLogger.class) {
                for (ResponseEventActions.EventAction eAction : eventActions) {
                    // An action matches when its eventName equals the event's name exactly and the
                    // current time lies in its date window.
                    if (eAction != null && eAction.eventName.equals(event.name) && eAction.isTimeInRange()) {
                        // Actions without a conversation show their notification or promo at once,
                        // without checking conditions. Conversations also need isShowable and
                        // every condition to pass.
                        if (eAction.conversation == null) {
                            showEventAction(eAction);
                        } else if (eAction.conversation.isShowable() && checkConditions(event, eAction.conditions)) {
                            new Instabot().show(eAction.conversation.objectId, eAction.objectId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every condition must pass, so a null or empty list passes, and conditions on ignored
     * properties are skipped. For example, conditions country=US and plan=pro on an event with
     * plan=pro pass, because country is ignored.
     */
    static boolean checkConditions(Event event, List<ResponseEventActions.Condition> conditions) {
        if (conditions == null) return true;
        for (ResponseEventActions.Condition condition: conditions) {
            String operator = condition.getOperator();
            if (ignoreConditions.contains(condition.getProperty()))
                continue;
            boolean eventResult = true;
            // System properties are read from settings by their lower-cased name; carrier and
            // network type are taken live from Settings instead.
            if (condition.isSystemProperty) {
                String eventValue = RokoMobi.getSettings().getString(condition.getProperty(), null);
                if ("carrier".equalsIgnoreCase(condition.getProperty()))
                    eventValue = Settings.getCarrier();
                else if ("networktype".equalsIgnoreCase(condition.getProperty())) {
                    eventValue = Settings.getNetworkType();
                }
                // The raw reference value and type are passed on; checkValue compares the type and
                // operator names without regard to case.
                eventResult = checkValue(eventValue, operator, condition.value, condition.valueType);
            } else {
                // ignore letters case
                Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                properties.putAll(event.properties);
                Object eventValue = properties.get(condition.property);
                eventResult = checkValue(eventValue, operator, condition.value, condition.valueType);
            }
            // The first failing condition ends the check with false.
            if (!eventResult) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkValue(Object eventValue, String operator, String value, String type) {
        // A missing value passes only for isNotSet and fails for every other operator.
        if (eventValue == null && "isnotset".equalsIgnoreCase(operator)) {
            return true;
        }
        if (eventValue == null)
            return false;
        // The value is compared through its string form, parsed according to the declared type. A
        // type other than string, boolean or decimal fails.
        String eventValueStr = eventValue.toString();
        if ("string".equalsIgnoreCase(type)) {
            return checkStringValues(eventValueStr, operator, value);
        }
        else if ("boolean".equalsIgnoreCase(type)) {
            // Boolean.valueOf gives true only for the text true in any case, so any other text,
            // such as yes or 1, counts as false.
            return checkBooleanValue(Boolean.valueOf(eventValueStr), operator, Boolean.valueOf(value));
        } else if ("decimal".equalsIgnoreCase(type)){
            try {
                // If either side is not a number the condition fails; for example, abc compared
                // against 5 gives false.
                return checkDecimalValue(Double.parseDouble(eventValueStr),
                        operator, Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Unknown operators pass. The caller never passes null, so isNotSet is always false and isSet
     * always true here.
     */
    private static boolean checkDecimalValue(Double eventValue, String operator,
            Double referenceValue) {
        if ("isNotSet".equalsIgnoreCase(operator)) {
            return eventValue == null;
        } else if ("equals".equalsIgnoreCase(operator)) {
            // Double.equals compares exact values, so 2 and 2.0 are equal, while sums affected by
            // rounding may differ.
            return eventValue.equals(referenceValue);
        } else if ("notEquals".equalsIgnoreCase(operator)) {
            return !eventValue.equals(referenceValue);
        } else if ("isSet".equalsIgnoreCase(operator)) {
            return eventValue != null;
        } else if ("greaterThan".equalsIgnoreCase(operator)) {
            return eventValue > referenceValue;
        } else if ("lessThan".equalsIgnoreCase(operator)) {
            return eventValue < referenceValue;
        } else if ("greaterThanOrEquals".equalsIgnoreCase(operator)) {
            return eventValue >= referenceValue;
        } else if ("lessThanOrEquals".equalsIgnoreCase(operator)) {
            return eventValue <= referenceValue;
        }
        return true;
    }

    /**
     * Equality ignores case, and operators this method does not handle, such as greaterThan, pass.
     * isNotSet is true here only for an empty string, because null was handled earlier.
     */
    private static boolean checkStringValues(String eventValue, String operator,
            String referenceValue) {
        if ("isNotSet".equalsIgnoreCase(operator)) {
            return TextUtils.isEmpty(eventValue);
        } else if ("equals".equalsIgnoreCase(operator)) {
            return eventValue.equalsIgnoreCase(referenceValue);
        } else if ("notEquals".equalsIgnoreCase(operator)) {
            return !eventValue.equalsIgnoreCase(referenceValue);
        } else if ("isSet".equalsIgnoreCase(operator)) {
            return !TextUtils.isEmpty(eventValue);
        }
        return true;
    }

     /**
      * Boolean.valueOf returns the shared TRUE or FALSE instances, so == compares the values
      * correctly. Unknown operators pass, and isNotSet is always false here.
      */
     private static boolean checkBooleanValue(Boolean eventValue, String operator,
            Boolean referenceValue) {
         if ("isNotSet".equalsIgnoreCase(operator)) {
             return eventValue == null;
         } else if ("equals".equalsIgnoreCase(operator)) {
             return eventValue == referenceValue;
         } else if ("notEquals".equalsIgnoreCase(operator)) {
             return eventValue != referenceValue;
         } else if ("isSet".equalsIgnoreCase(operator)) {
             return eventValue != null;
         }
        return true;
    }

    /**
     * Drops events with an empty name and strips properties whose key is empty or longer than 256
     * characters. Events with null properties are kept as they are.
     */
    private static void filterInvalidEvents(Collection<Event> events) {
        // Collected and removed after the loop, since the queue's iterator can't remove.
        List<Event> invalid = new ArrayList<>();
        for (Iterator<Event> itEvents = events.iterator(); itEvents.hasNext();) {
            Event event = itEvents.next();
            // event name cannot be null or empty
            if (TextUtils.isEmpty(event.name)) {
                invalid.add(event);
            }
            // event properties cant be null
            else if (event.properties != null) {
                // filter event properties
                for (Iterator<Map.Entry<String, Object>> itProps = event.properties.entrySet().iterator(); itProps
                        .hasNext();) {
                    Map.Entry<String, Object> property = itProps.next();
                    // property keys cant be null or empty
                    // length of key must be less than or equal to 256 characters
                    if (TextUtils.isEmpty(property.getKey())
                            || property.getKey().length() > 256) {
                        // Removes the property from the event's own map, so the caller's Event
                        // object changes too.
                        itProps.remove();
                    }
                }
            }
        }
        // removeAll matches by equals, which Event does not override, so only these exact
        // instances leave the queue.
        events.removeAll(invalid);
    }

    /**
     * Send all pending events to a server
     */
    static void sendEvents() {

        // Queued events stay in place and go out on a later run once the flag is set.
        if (!firstEventsActionsDownloaded) {
            // events are not sent before event actions are downloaded
            return;
        }

        // Built before locking so the failure callback below can requeue the same event list.
        final Analytics analytics = new Analytics();
        synchronized (pendingEvents.asList()) {
            // filter out invalid events
            filterInvalidEvents(pendingEvents.asList());
            // if all events where filtered out or wasn't any event to be sent
            // then just return from this method
            if (pendingEvents.size() == 0) {
                return;
            }
            // The copy and the clear happen under one lock, so events added meanwhile wait for the
            // next batch instead of being lost.
            analytics.events = new ArrayList<>(pendingEvents.asList());
            pendingEvents.clear();
        }

        // Ties the batch to the current app session.
        analytics.applicationSessionUUID = RokoMobi.getSettings().getSessionId();

        // The request is sent without blocking this method; the callbacks decide whether the batch
        // goes back to the queue.
        client().sendEvents(analytics)
                .onSuccess(new OnSuccessCallback<Response>() {
                    @Override
                    public void success(Response response) {
                        // Only a 200 is logged. The batch has already left the queue, so other
                        // success codes need no action.
                        if (response.code == HttpURLConnection.HTTP_OK)
                            Log.i(TAG, "Sent events\n" + Json.serialize(analytics));
                    }
                })
                .onFailure(new OnFailureCallback<Response>() {
                    @Override
                    public void failure(Response response) {
                        Log.e(TAG, "Error " + response.code + " " + response.body);
                        // For example, a 422 empties the batch so nothing is requeued, while a 503
                        // puts every event back.
                        if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST
                                && response.code < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            // client error - the events are dropped instead of being sent again
                            analytics.events.clear();
                        }
                        // add them back to send later
                        synchronized (pendingEvents.asList()) {
                            // Inserted at index 0 so the failed batch keeps its place ahead of the
                            // events queued since.
                            pendingEvents.addAll(0, analytics.events);
                        }
                    }
                });
    }

    /**
     * Lets an executor be supplied before start(), which then uses it instead of creating its own.
     */
    static void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        RokoLogger.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Start tracking events in background thread.
     */
    public static void start() {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first run starts at once but sends nothing until actions are downloaded; later runs
        // follow every TRACKING_INTERVAL seconds.
        scheduledExecutorService.scheduleAtFixedRate(loggerTask(), 0, TRACKING_INTERVAL, TimeUnit.SECONDS);

        // Each foreground cancels any running refresh timer and starts a new one that refreshes at
        // once and then every UPDATE_EVENT_ACTIONS_INTERVAL ms. Each background stops it.
        AppLifecycle.addListener(new RokoLifecycle.Callback() {
            @Override
            public void appForeground() {
                if (updateEventActionsTimer != null)
                    updateEventActionsTimer.cancel();
                updateEventActionsTimer = timerFactory.buildTimer();
                updateEventActionsTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        updateEventActions();
                    }
                }, 0, UPDATE_EVENT_ACTIONS_INTERVAL);
            }

            @Override
            public void appBackground() {
                updateEventActionsTimer.cancel();
                updateEventActionsTimer = null;
            }
        });
        // An initial refresh runs right away, independent of the lifecycle callbacks.
        updateEventActions();
    }

    @Deprecated
    public static void start(Context context) {
        // Ignores the context and delegates to start().
        start();
    }

    /**
     * Fetches the actions for the current session. On success it replaces the settings list with
     * the actions now in their date window and rebuilds the Instabot conversation map to match.
     */
    public static void updateEventActions() {
        String sessionId = RokoMobi.getSettings().getSessionId();
        client().updateEventActions(sessionId)
                .onSuccess(new OnSuccessCallback<ResponseEventActions>() {
                    @Override
                    public void success(ResponseEventActions responseModel) {
                        // A response without data keeps the previous list and leaves the download
                        // flag unchanged, so sending stays blocked if this is the first response.
                        if (responseModel.data == null)
                            return;
                        Log.d(TAG, "updateEventActions: " + responseModel.data.size() + " events received");
                        List<ResponseEventActions.EventAction> eventActionList
                                = RokoMobi.getSettings().eventActionList;
                        // Clearing and refilling under the class monitor keeps checkEventActions
                        // from seeing a half-built list.
                        synchronized (RokoLogger.class) {
                        eventActionList.clear();
                        Instabot.instabots.clear();

                        for (ResponseEventActions.EventAction action : responseModel.data) {
                            // Out-of-window actions are dropped here, and matching checks the
                            // window again because it may close before the next refresh.
                            if (action.isTimeInRange()) {
                                eventActionList.add(action);
                                if (action.conversation != null) {
                                    synchronized (RokoLogger.class) {
                                        Instabot.instabots.put(action.conversation.objectId,
                                                action.conversation);
                                        // App-open conversations are shown only during the first
                                        // successful download, only when their sent limit is not
                                        // reached, and only while the app is in the foreground.
                                        if (APP_OPEN.equals(action.type)
                                                && !firstEventsActionsDownloaded
                                                && !action.conversation.isSentLimitReached
                                                && RokoTools.isAppOnForeground(RokoMobi
                                                        .getInstance().getApplicationContext())) {
                                            new Instabot().show(action.conversation.objectId,
                                                    action.objectId);
                                        }
                                    }
                                }
                            }
                        }
                        }
                        synchronized (RokoLogger.class) {
                            // Reassigns the same list object that was just filled in place.
                            RokoMobi.getSettings().eventActionList = eventActionList;
                        }
                        // Set outside the lock; from here on, sendEvents starts sending batches.
                        firstEventsActionsDownloaded = true;
                    }
                })
                .onFailure(new LogOnOnFailureCallback(TAG));
    }

    private static void showEventAction(final ResponseEventActions.EventAction eAction) {
        // The notification's id is used when one is present, otherwise the promo campaign's. That
        // same choice later picks overlay or promo display.
        long notificationId = eAction.notification == null ? eAction.promoCampaign.objectId : eAction.notification.objectId;
        client().loadNotification(notificationId)
                .onSuccess(new OnSuccessCallback<ResponseNotification>() {
                    @Override
                    public void success(ResponseNotification data) {
                        // Nothing is shown when the loaded notification has no overlay.
                        if (data.data.overlay == null)
                            return;
                        InAppType type
                                = eAction.notification != null ? InAppType.TYPE_OVERLAY :
                                InAppType.TYPE_PROMO;
                        InApp.show(data.data.overlay.objectId, type);
                    }
                })
                .onFailure(new LogOnOnFailureCallback(TAG));
    }

    /**
     * Lazily created instance of {@link RokoLoggerAPI}.
     *
     * @return instance of {@link RokoLoggerAPI}.
     */
    private static RokoLoggerAPI client() {
        // Built once from apiUrl on first use; later changes to apiUrl do not reach this client.
        if (client == null) {
            client = RokoHttp.client(RokoMobi.getSettings().apiUrl, RokoLoggerAPI.class);
        }
        return client;
    }


    /**
     * Task that sends pending events.
     * @return runnable calling sendEvents
     */
    private static Runnable loggerTask() {
        // Each call returns a new task wrapping sendEvents, used both for the periodic schedule
        // and for the immediate send from addEvents.
        return new Runnable() {
            @Override
            public void run() {
                sendEvents();
            }
        };
    }

    /**
     * Replaces the queue. Later calls lock on the new storage's list, and events left in the old
     * storage are not carried over.
     */
    static void setEventStorage(EventStorage eventStorage) {
        pendingEvents = eventStorage;
    }

    /**
     * Replaces the factory that builds the refresh timer on the next foreground.
     */
    static void setTimerFactory(TimerFactory tFactory) {
        timerFactory = tFactory;
    }

    /**
     * HTTP interface that RokoHttp turns into a client; paths are relative to the settings'
     * apiUrl.
     */
    private interface RokoLoggerAPI {
        @POST("/events")
        Call<Response, Response> sendEvents(@Body Analytics model);

        /**
         * The session id fills the sessionId placeholder in the query string; the resolve
         * parameter names the conversation parts to include.
         */
        @GET("/eventactions/?applicationSessionUUID={sessionId}&resolve=conversation,conversation.conversationTree,conversation.MessageStyle")
        Call<ResponseEventActions, Response> updateEventActions(@Path("sessionId") String sessionKey);

        @GET("/notifications/{notificationId}")
        Call<ResponseNotification, Response> loadNotification(@Path("notificationId") long id);
    }

    /**
     * Builds the refresh timer and can be replaced through setTimerFactory.
     */
    static class TimerFactory {
        Timer buildTimer() {
            return new Timer();
        }
    }

    /**
    * Class stores events. Callers synchronize on events.asList(),
    * the internal events list.
    */
    static class EventStorage {
        /**
         * Copy-on-write list: each write copies the array, and iterators see the snapshot taken
         * when they were created.
         */
        private final CopyOnWriteArrayList<Event> events = new CopyOnWriteArrayList<>();

        public void add(Event event) {
            events.add(event);
        }

        public void remove(Event event) {
            events.remove(event);
        }

        public void addAll(Collection<Event> _events) {
            events.addAll(_events);
        }

        /**
         * Inserts at the given index; sendEvents uses index 0 to put a failed batch back at the
         * front.
         */
        public void addAll(int index, Collection<Event> _events) {
            events.addAll(index, _events);
        }

        public void addAll(Event[] _events) {
            events.addAll(Arrays.asList(_events));
        }

        public void addAll(int index, Event[] _events) {
            events.addAll(index, Arrays.asList(_events));
        }

        public void clear() {
            events.clear();
        }

        /**
         * @return reference to internal events list, so change list will change internal events.
         * Make copy of list returned if you are going to change it
         */
        public List<Event> asList() {
            return events;
        }

        public int size() {
            return events.size();
        }
    }
}
