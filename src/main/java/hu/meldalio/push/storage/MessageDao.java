/*
 * Storage contract for event records: insert, lookup by status, and status changes and deletes
 * limited to the given records.
 */
package hu.meldalio.push.storage;

import hu.meldalio.push.event.EventRecord;

import java.util.List;

public interface MessageDao {

    void insert(EventRecord messageEntry);

    List<EventRecord> findByStatus(String status);

    boolean updateStatus(List<EventRecord> messages, String from, String to);

    boolean deleteByStatus(List<EventRecord> messages, String status);
}
