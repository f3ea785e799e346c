/*
 * Holds one event that happened to a push message on a device, as a flat, unchangeable record.
 * Records built from a PushMessage start with no id, the status "clean" and the current time,
 * while the public seven-argument constructor rebuilds a record from values that are already
 * stored. EventReportJob loads the "clean" records, and toMap turns each one into the body entry
 * it sends to the events endpoint.
 */
package hu.meldalio.push.event;

import hu.meldalio.push.handler.PushMessage;
import hu.meldalio.push.support.PushUtils;

import java.util.Map;

/**
 * Represent an event record as data structure
 */
public class EventRecord {
    private final Long id;
    private final String messageId;
    private final String externalId;
    private final String deviceId;
    private final String event;
    private final String status;
    private final Long created;

    public EventRecord(Long id, String messageId, String externalId, String deviceId, String event, String status, Long created) {
        this.id = id;
        this.messageId = messageId;
        this.externalId = externalId;
        this.deviceId = deviceId;
        this.event = event;
        this.status = status;
        this.created = created;
    }

    /**
     * The id stays null and the status starts as "clean", so the report job's
     * findByStatus("clean") picks the record up on its next run.
     */
    private EventRecord(String messageId, String externalId, String deviceId, String event) {
        this(null, messageId, externalId, deviceId, event, "clean", PushUtils.currentTimeMillis());
    }

    public EventRecord(PushMessage pushMessage, String deviceId, String event) {
        this(pushMessage.getMessageId(), pushMessage.getExternalId(), deviceId, event);
    }

    public Long getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEvent() {
        return event;
    }

    public String getStatus() {
        return status;
    }

    public Long getCreated() {
        return created;
    }

    /**
     * Leaves out id and status, so the server gets only the event fields and the time it was
     * created.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new android.support.v4.util.ArrayMap<>(4);
        result.put("messageId", getMessageId());
        result.put("externalId", getExternalId());
        result.put("deviceId", getDeviceId());
        result.put("event", getEvent());
        result.put("created", getCreated());

        return result;
    }

}
