/*
 * Stores received push messages as rows keyed by message id, with filters and notification kept as
 * maps in json columns beside a status text. Inserts pass values in the order of the columns
 * array. Bulk status changes and deletes build an IN list with one placeholder per message. Reads
 * map each cursor row back to a PushMessage through readRow. The batch methods log failures and
 * return false instead of throwing.
 */
package hu.meldalio.push.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hu.meldalio.push.handler.PushMessage;
import hu.meldalio.push.model.Filter;
import hu.meldalio.push.storage.PayloadDao;
import hu.meldalio.push.support.PushUtils;

public class PayloadTable extends BaseDao implements PayloadDao {

	private static final Column messageIdColumn = new Column("messageId", "text", 0, 1);
	private static final Column collapseKeyColumn = new Column("collapse_key", "text", 1);
	private static final Column messageTypeColumn = new Column("messageType", "text", 2);
	private static final Column externalIdColumn = new Column("externalId", "text", 3);
	private static final Column expirationColumn = new Column("expirationDate", "long", 4);
	private static final Column timestampColumn = new Column("timestamp", "long", 5);
	private static final Column userColumn = new Column("userFilters", "json", 6);
	private static final Column userNameColumn = new Column("deviceFilters", "json", 7);
	private static final Column dataOnServerColumn = new Column("dataOnServer", "text", 8);
	private static final Column dataColumn = new Column("data", "text", 9);
	private static final Column permissionColumn = new Column("notification", "json", 10);
	private static final Column statusColumn = new Column("status", "text", 11);
	private static final Column createdColumn = new Column("created", "text", 12);
	private static final Column[] columns = new Column[] { messageIdColumn, collapseKeyColumn, messageTypeColumn,
			externalIdColumn, expirationColumn, timestampColumn, userColumn, userNameColumn,
			dataOnServerColumn, dataColumn, permissionColumn, statusColumn, createdColumn };

	public PayloadTable(final SQLiteDatabase database) {
		super(database, "payload", columns);
	}

	@Override
	public void insert(final PushMessage message) {
		// Arguments follow the order of the columns array, and readRow reads them back in the same
		// order, so the two must change together.
		insertRow(message.getMessageId(), message.getFrom(), message.getMessageType(),
				message.getExternalId(), message.getExpiration(), message.getTimestamp(),
				toMaps(message.getUserFilters()), toMaps(message.getDeviceFilters()), message.getDataOnServer(),
				message.getData(), message.getNotification().toMap(),
				message.getStatus(), message.getCreated());
	}

	@Override
	public boolean updateStatus(final List<PushMessage> messages, final String oldStatus, final String newStatus) {
		// For two messages the SQL is UPDATE payload SET status = ? WHERE status = ? AND messageId
		// IN (?, ?). It is bound as the new status, the old status, and then the two ids at
		// indexes 3 and 4.
		final StringBuilder builder = new StringBuilder("UPDATE ").append(tableName);
		builder.append(" SET ").append(statusColumn.name).append(" = ? WHERE ");
		builder.append(statusColumn.name).append(" = ? AND ").append(buildIdClause(messages));
		// try-with-resources closes the compiled statement on both paths. True means the statement
		// ran, not that any row still had oldStatus.
		try (final SQLiteStatement statement = database.compileStatement(builder.toString())) {
			bindByType(statement, 1, "text", newStatus);
			bindByType(statement, 2, "text", oldStatus);
			// Starts at 2 so that the pre-increment gives the first id index 3, right after the
			// two status values.
			int i = 2;
			for (final PushMessage message : messages) {
				bindByType(statement, ++i, "text", message.getMessageId());
			}
			statement.execute();
			return true;
		} catch (final Exception e) {
			PushUtils.logException(e);
			return false;
		}
	}

	@Override
	public void delete(final PushMessage message) {
		deleteRow(new Object[] { message.getMessageId() });
	}

	@Override
	public boolean deleteAll(final List<PushMessage> messages) {
		final StringBuilder builder = new StringBuilder("DELETE FROM ").append(tableName);
		builder.append(" WHERE ").append(buildIdClause(messages));
		try (final SQLiteStatement statement = database.compileStatement(builder.toString())) {
			// No status values come first here, so the ids start at index 1.
			int i = 0;
			for (final PushMessage message : messages) {
				bindByType(statement, ++i, "text", message.getMessageId());
			}
			statement.execute();
			return true;
		} catch (final Exception e) {
			PushUtils.logException(e);
			return false;
		}
	}

	public List<PushMessage> getSelectColumns() {
		// Empty column and value arrays give the unfiltered read that findByStatus falls back on.
		return readAll(query(new Column[0], new String[0]));
	}

	@Override
	public List<PushMessage> findByStatus(final String... statuses) {
		// An empty status list means no filter at all, not no rows.
		if (statuses.length == 0) {
			return getSelectColumns();
		}
		final StringBuilder builder = new StringBuilder("SELECT * FROM ").append(tableName);
		builder.append(" WHERE ").append(statusColumn.name).append(" IN (");
		builder.append(repeatPlaceholders(statuses, "?", ", ")).append(")");
		// Statuses are bound as selection arguments; for example ("new", "sent") runs ... WHERE
		// status IN (?, ?) with both values.
		final Cursor cursor = database.rawQuery(builder.toString(), statuses);
		return readAll(cursor);
	}

	@Override
	@SuppressWarnings("unchecked")
	<T> T readRow(final Cursor cursor) {
		// Text columns are cast to String, while the long and json columns pass through as
		// readColumn returns them, in the order the PushMessage constructor takes.
		return (T) new PushMessage((String) readColumn(cursor, messageIdColumn), (String) readColumn(cursor, collapseKeyColumn),
				(String) readColumn(cursor, messageTypeColumn), (String) readColumn(cursor, externalIdColumn),
				readColumn(cursor, expirationColumn), readColumn(cursor, timestampColumn),
				readColumn(cursor, userColumn), readColumn(cursor, userNameColumn),
				readColumn(cursor, dataOnServerColumn), (String) readColumn(cursor, dataColumn),
				readColumn(cursor, permissionColumn), (String) readColumn(cursor, statusColumn), readColumn(cursor, createdColumn));
	}

	/** Filters are kept as their maps in the json columns, so that a stored push keeps them. */
	private static List<Map> toMaps(final List<Filter> filters) {
		// A null list throws NullPointerException in the loop; an empty one yields an empty list.
		final List<Map> maps = new ArrayList<>();
		for (final Filter filter : filters) {
			maps.add(filter.toMap());
		}
		return maps;
	}

	private String buildIdClause(final List messages) {
		final StringBuilder builder = new StringBuilder();
		builder.append(messageIdColumn.name).append(" IN (");
		// Adds one placeholder per message, matching the bind loops in updateStatus and deleteAll.
		builder.append(repeatPlaceholders(messages, "?", ", ")).append(")");
		return builder.toString();
	}
}
