package hu.meldalio.push.handler;

import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hu.meldalio.push.model.Filter;
import hu.meldalio.push.support.JsonConverter;
import hu.meldalio.push.support.PushUtils;

import org.json.JSONException;

public class PushMessage implements Serializable {
    /**
     * The message unique identifier
     */
    private final String messageId;

    /**
     * The collapse key
     */
    private final String from;

    /**
     * The message type categorisation
     */
    private final String messageType;

    private String externalId;

    private String data;

    @SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
    private Integer dataOnServer;

    private Long expiration;

    private Long timestamp;

    private String status;

    private Long created;

    private List<Filter> userFilters;

    private List<Filter> deviceFilters;

    private NotificationData notification;

    /**
     * Constructor of an instance
     *
     * @param messageId        the message identifier
     * @param from             the FCM collapse key
     * @param messageType      the type of the message
     * @param externalId       the id for client
     * @param expiration       the expiration date
     * @param timestamp        the delivery date
     * @param userFilters      the user filter
     * @param deviceFilters    the device filter
     * @param dataOnServer     the server stored data
     * @param customData       the custom data
     * @param notification     the notification summary
     * @param status           the message status
     * @param created          the creation date
     */
    public PushMessage(String messageId, String from, String messageType, String externalId, Object expiration, Object timestamp, Object userFilters, Object deviceFilters, Object dataOnServer, String customData, Object notification, String status, Object created) {
        this.messageId = messageId;
        this.from = from;
        this.messageType = messageType;
        this.externalId = externalId;
        this.setExpiration(expiration);
        this.setTimestamp(timestamp);
        this.setUserFilters(userFilters);
        this.setDeviceFilters(deviceFilters);
        this.setDataOnServer(dataOnServer);
        this.data = customData;
        this.setNotification(notification);
        this.status = status;
        this.setCreated(created);
    }

    /**
     * Constructor of an instance
     *
     * @param remoteMessage Firebase object provides every need information
     */
    public PushMessage(RemoteMessage remoteMessage) {
        this(
                remoteMessage.getData().get("messageId"),
                remoteMessage.getCollapseKey(),
                remoteMessage.getData().get("messageType"),
                remoteMessage.getData().get("externalId"),
                remoteMessage.getData().get("expirationDate"),
                remoteMessage.getData().get("timestamp"),
                remoteMessage.getData().get("userFilters"),
                remoteMessage.getData().get("deviceFilters"),
                remoteMessage.getData().get("dataOnServer"),
                pickData(remoteMessage.getData().get("data"), remoteMessage.getData().get("customData")),
                new NotificationData(remoteMessage),
                "clean",
                null
        );
    }

    /**
     * Choose which data to use, if both data types are exists on FCM message
     *
     * @param text   the data field
     * @param remote the custom data field
     * @return the chosen data
     */
    private static String pickData(String text, String remote) {
        // Falls back to the custom data when data is empty
        if (text == null || text.isEmpty()) {
            return remote;
        } else {
            return text;
        }
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the notification
     */
    public NotificationData getNotification() {
        return notification;
    }

    /**
     * Sets the notification
     *
     * @param notification the NotificationData or Hashmap instance
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private void setNotification(Object notification) {
        if (notification instanceof NotificationData) {
            this.notification = (NotificationData) notification;
        } else if (notification instanceof Map) {
            this.notification = new NotificationData((Map) notification);
        }
    }

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * @return the dataOnServer
     */
    public boolean isDataOnServer() {
        return dataOnServer > 0;
    }

    public Integer getDataOnServer() {
        return dataOnServer;
    }

    /**
     * @param dataOnServer the dataOnServer to set
     */
    public void setDataOnServer(Object dataOnServer) {
        this.dataOnServer = PushUtils.toInteger(dataOnServer, 0);
    }

    /**
     * @return the deviceFilters
     */
    public List<Filter> getDeviceFilters() {
        return deviceFilters;
    }

    /**
     * Parse and validate input data
     *
     * @param deviceFilters the deviceFilters to set
     */
    private void setDeviceFilters(Object deviceFilters) {
        this.deviceFilters = parseFilters(deviceFilters);
    }

    /**
     * @return the userFilters
     */
    public List<Filter> getUserFilters() {
        return userFilters;
    }

    /**
     * Parse and validate input data
     *
     * @param userFilters the userFilters to set
     */
    private void setUserFilters(Object userFilters) {
        this.userFilters = parseFilters(userFilters);
    }

    @SuppressWarnings("unchecked")
    private List<Filter> parseFilters(Object filters) {
        List<Object> filterData = null;

        // Validate parameters
        if (filters instanceof List) {
            filterData = (List) filters;
        } else if (filters instanceof String) {
            try {
                filterData = (List) JsonConverter.parseArray(filters);
            } catch (JSONException ex) {
                PushUtils.logException(ex);
            }
        }

        // Parse to structures
        List<Filter> parsedFilters = new ArrayList<>();
        if(filterData == null){
            return parsedFilters;
        }

        for (Object filterValue : filterData) {
            if (filterValue instanceof Map) {
                Map filterItem = (Map) filterValue;
                parsedFilters.add(new Filter(filterItem));
            } else if (filterValue instanceof Filter) { // Already structured object
                parsedFilters.add((Filter) filterValue);
            }
        }

        return parsedFilters;
    }

    /**
     * @return the timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    private void setTimestamp(Object timestamp) {
        this.timestamp = PushUtils.toLong(timestamp, 0L);
    }

    /**
     * @return the expiration
     */
    public Long getExpiration() {
        return expiration;
    }

    /**
     * @param expiration the expiration to set
     */
    private void setExpiration(Object expiration) {
        this.expiration = PushUtils.toLong(expiration, 0L);
    }

    /**
     * @return the externalId
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * @param externalId the externalId to set
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFrom() {
        return from;
    }

    public Long getCreated() {
        return created;
    }

    /**
     * @param created the created
     */
    private void setCreated(Object created) {
        this.created = PushUtils.toLong(created, PushUtils.currentTimeMillis());
    }

}
