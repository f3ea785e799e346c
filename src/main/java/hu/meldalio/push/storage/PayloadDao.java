/*
 * Storage contract for push payloads. PayloadHandler drives it with the statuses "data",
 * "progress", "clean" and "invalid".
 */
package hu.meldalio.push.storage;

import hu.meldalio.push.handler.PushMessage;

import java.util.List;

public interface PayloadDao {
    void insert(PushMessage messageEntry);

    void delete(PushMessage message);

    List<PushMessage> findByStatus(String... statuses);

    boolean deleteAll(List<PushMessage> messages);

    /**
     * PayloadHandler passes the current status first and the new status second, as in ("data",
     * "progress").
     */
    boolean updateStatus(List<PushMessage> messages, String first, String second);
}
