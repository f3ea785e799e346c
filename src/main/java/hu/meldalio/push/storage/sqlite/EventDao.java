/*
 * Maps EventRecord objects onto a seven-column "event" table on top of BaseDao. id is the
 * autoincrement primary key, and no column carries flag bit 1, so the table has no composite key
 * and the key-based helpers have no key columns to match on. Inserts use the cached INSERT OR
 * REPLACE. Status updates and deletes build a fresh statement on each call, with an IN clause
 * sized to the given list. Those statements are closed by try-with-resources, and any exception is
 * logged with false returned. Rows are read back as EventRecord objects through the readRow
 * override.
 */
package hu.meldalio.push.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import hu.meldalio.push.event.EventRecord;
import hu.meldalio.push.storage.MessageDao;
import hu.meldalio.push.support.PushUtils;

import java.util.List;

public class EventDao extends BaseDao implements MessageDao {

    // flag 2: primary key with autoincrement
    private final static Column idColumn = new Column("id", "integer", 0, 2);
    private final static Column messageIdColumn = new Column("messageId", "text", 1);
    private final static Column externalIdColumn = new Column("externalId", "text", 2);
    private final static Column deviceIdColumn = new Column("deviceId", "text", 3);
    private final static Column eventColumn = new Column("event", "text", 4);
    private final static Column statusColumn = new Column("status", "text", 5);
    private final static Column createdColumn = new Column("created", "long", 6);

    /**
     * The order matches the indexes 0 to 6 and the positional argument order in insert.
     */
    private static final Column[] columns2 = new Column[]{
            idColumn, messageIdColumn, externalIdColumn, deviceIdColumn, eventColumn,statusColumn,createdColumn
    };

    public EventDao(SQLiteDatabase database) {
        super(database, "event", columns2);
    }


    @Override
    public void insert(EventRecord record) {

        // A null id binds NULL, so SQLite assigns the next id. An existing id replaces that row.
        insertRow(record.getId(), record.getMessageId(), record.getExternalId(), record.getDeviceId(), record.getEvent(),record.getStatus(),record.getCreated());
    }

    @Override
    public List<EventRecord> findByStatus(String status) {
        // Matches on status alone. readAll closes the cursor and returns EventRecord objects.
        return readAll(query(new Column[]{statusColumn}, status));
    }

    @Override
    public boolean updateStatus(List<EventRecord> messages, String from, String to) {
        // For ids 5 and 7 this builds "UPDATE event SET status = ? WHERE status = ? AND id IN (?,
        // ?)" and binds to, from, 5, 7. Records whose stored status is not from are left
        // unchanged, and true is still returned.
        StringBuilder sql = new StringBuilder("UPDATE ")
                .append(tableName)
                .append(" SET ")
                .append(statusColumn.name)
                .append(" = ? WHERE ")
                .append(statusColumn.name)
                .append(" = ? AND ").append(buildIdClause(messages));
        try (SQLiteStatement sqLiteStatement = database.compileStatement(sql.toString())) {
            int index = 0;
            bindByType(sqLiteStatement, ++index, "text", to);
            bindByType(sqLiteStatement, ++index, "text", from);
            for (EventRecord entry : messages) {
                bindByType(sqLiteStatement, ++index, "long", entry.getId());
            }
            sqLiteStatement.execute();
            return true;
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return false;
    }

    @Override
    public boolean deleteByStatus(List<EventRecord> records, String status) {
        // Deletes only the listed ids that currently have the given status. The status binds
        // first, then each id in list order.
        StringBuilder sql = new StringBuilder("DELETE FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append(statusColumn.name)
                .append(" =  ? AND ").append(buildIdClause(records));
        try (SQLiteStatement sqLiteStatement = database.compileStatement(sql.toString())) {
            int index = 0;
            bindByType(sqLiteStatement, ++index, "text", status);
            for (EventRecord entry : records) {
                bindByType(sqLiteStatement, ++index, "long", entry.getId());
            }
            sqLiteStatement.execute();
            return true;
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return false;
    }

    private String buildIdClause(List<EventRecord> messages) {
        // There is one placeholder per record, so the binding loops must walk the same list in the
        // same order.
        return idColumn.name + " IN (" + repeatPlaceholders(messages, "?", ", ") + ")";
    }

    @Override
    public <T> T readRow(Cursor cursor) {
        // readColumn returns Long for "integer" and "long" columns and String for "text", which is
        // what makes these casts hold.
        return (T) new EventRecord(
                (Long)readColumn(cursor, idColumn),
                (String)readColumn(cursor, messageIdColumn),
                (String)readColumn(cursor, externalIdColumn),
                (String)readColumn(cursor, deviceIdColumn),
                (String)readColumn(cursor, eventColumn),
                (String)readColumn(cursor, statusColumn),
                (Long)readColumn(cursor, createdColumn)
        );
    }

}
