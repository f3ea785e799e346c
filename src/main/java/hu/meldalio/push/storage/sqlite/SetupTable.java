/*
 * Stores push registrations and answers the lookups that choose which registration applies: by
 * login time, token, push identifier, library version or status. Status and login-range changes go
 * through upsertSetup, which builds an update from only the non-null fields. Login-range changes
 * are also written to the LoginLogTable given to the two-argument constructor, and some queries
 * join that log to match a timestamp to a login period. Rows map to and from Registration through
 * a map keyed by column name. Single-row lookups close their cursor and return the first row or
 * null.
 */
package hu.meldalio.push.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.SetupCallback;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

public class SetupTable extends BaseDao implements SetupDao {

	private static final Column externalIdColumn = new Column("externalId", "text", 0, 1);
	private static final Column pushVersionColumn = new Column("pushVersion", "text", 1);
	private static final Column pushIdentifierColumn = new Column("pushIdentifier", "text", 2);
	private static final Column channelColumn = new Column("channels", "json", 3);
	private static final Column deviceColumn = new Column("device", "json", 4);
	private static final Column roleColumn = new Column("role", "text", 5);
	private static final Column loginStartColumn = new Column("loginStart", "long", 6);
	private static final Column loginEndColumn = new Column("loginEnd", "long", 7);
	private static final Column tokenColumn = new Column("token", "text", 8);
	private static final Column statusColumn = new Column("status", "text", 9);
	private static final Column createdColumn = new Column("created", "long", 10);
	private static final Column updatedColumn = new Column("updated", "long", 11);
	private static final Column[] columns = new Column[] { externalIdColumn, pushVersionColumn,
			pushIdentifierColumn, channelColumn, deviceColumn, roleColumn, loginStartColumn,
			loginEndColumn, tokenColumn, statusColumn, createdColumn, updatedColumn };

	/**
	 * Stays null with the one-argument constructor, which DatabaseHelper uses to get schema SQL.
	 * In that case saveLoginAndLog and the join queries throw NullPointerException.
	 */
	private LoginLogTable loginLogTable;

	public SetupTable(final SQLiteDatabase database) {
		super(database, "setup", columns);
	}

	public SetupTable(final SQLiteDatabase database, final SetupCallback callback) {
		super(database, "setup", columns);
		// The callback must be a LoginLogTable, or this cast throws ClassCastException.
		this.loginLogTable = (LoginLogTable) callback;
	}

	@Override
	public boolean insert(final Registration registration) {
		final Map<String, Object> map = registration.toFullMap();
		// Values are taken from the full map by column name and passed in columns order. The
		// method returns true when insertRow returns a positive value.
		return insertRow(map.get("externalId"), map.get("pushVersion"),
				map.get("pushIdentifier"), map.get("channels"), map.get("device"), map.get("role"),
				map.get("loginStart"), map.get("loginEnd"), map.get("token"), map.get("status"),
				map.get("created"), map.get("updated")) > 0;
	}

	private boolean upsertSetup(final String externalId, final String oldStatus, final String status,
														final Long loginStart, final Long loginEnd) {
		try {
			// setColumns and whereColumns give the statement its shape. values collects
			// column/value pairs in the same order the columns are added, set columns first and
			// then where columns, and bindPairs receives them in that order.
			final List<Column> setColumns = new ArrayList<Column>();
			final List<Column> whereColumns = new ArrayList<Column>();
			final List values = new ArrayList();
			// updated is always set to the current time, even when no other field changes.
			setColumns.add(updatedColumn);
			values.add(updatedColumn);
			values.add(PushUtils.currentTimeMillis());
			if (status != null) {
				setColumns.add(statusColumn);
				values.add(statusColumn);
				values.add(status);
			}
			if (loginStart != null) {
				setColumns.add(loginStartColumn);
				values.add(loginStartColumn);
				values.add(loginStart);
			}
			if (loginEnd != null) {
				setColumns.add(loginEndColumn);
				values.add(loginEndColumn);
				values.add(loginEnd);
			}
			// Without an external id, the update targets every row whose loginEnd is 0, the value
			// the join queries treat as a login still open.
			if (externalId == null) {
				whereColumns.add(loginEndColumn);
				values.add(loginEndColumn);
				values.add(0L);
			} else {
				whereColumns.add(externalIdColumn);
				values.add(externalIdColumn);
				values.add(externalId);
			}
			// An old status makes the update conditional. For example, saveSetup("a", "login",
			// "progress") sets updated and status WHERE externalId = 'a' AND status = 'login'.
			if (oldStatus != null) {
				whereColumns.add(statusColumn);
				values.add(statusColumn);
				values.add(oldStatus);
			}
			final SQLiteStatement statement = getUpdateStatement(
					setColumns.toArray(new Column[setColumns.size()]),
					whereColumns.toArray(new Column[whereColumns.size()]));
			statement.clearBindings();
			bindPairs(statement, values.toArray()).execute();
			// execute returns nothing, so true means the statement ran, not that a row matched.
			return true;
		} catch (final Exception e) {
			PushUtils.logException(e);
			return false;
		}
	}

	public boolean saveSetup(final String externalId, final String oldStatus, final String status) {
		return upsertSetup(externalId, oldStatus, status, null, null);
	}

	@Override
	public boolean updateValue(final Registration registration, final String status) {
		// The registration's own status is the expected old value, so the row changes only while
		// it still has that status. The object's status is changed only on success.
		final boolean result = saveSetup(registration.getExternalId(), registration.getStatus(), status);
		if (result) {
			registration.setStatus(status);
		}
		return result;
	}

	@Override
	public boolean updateWithRange(final Registration registration, final String status,
																 final Long loginStart, final Long loginEnd) {
		// A null registration gives a null key, so both the setup update and the log write apply
		// to every login still open.
		final boolean result = saveLoginAndLog(registration == null ? null : registration.getExternalId(),
				status, loginStart, loginEnd);
		if (result && registration != null) {
			if (loginStart != null) {
				registration.setLoginStart(loginStart);
			}
			if (loginEnd != null) {
				registration.setLoginEnd(loginEnd);
			}
		}
		return result;
	}

	private boolean saveLoginAndLog(final String key, final String status,
																	final Long loginStart, final Long loginEnd) {
		final boolean result = upsertSetup(key, null, status, loginStart, loginEnd);
		// The log write runs even if the setup update failed, and the result reflects only the
		// setup update.
		loginLogTable.saveLogin(key, loginStart, loginEnd);
		return result;
	}

	@Override
	public boolean saveToken(final String token) {
		try {
			// No where columns are given, so the token and a fresh updated time are set without
			// any row filter.
			final SQLiteStatement statement = getUpdateStatement(
					new Column[] { tokenColumn, updatedColumn }, new Column[] {});
			bindPairs(statement, tokenColumn, token, updatedColumn, PushUtils.currentTimeMillis());
			statement.execute();
			return true;
		} catch (final Exception e) {
			PushUtils.logException(e);
			return false;
		}
	}

	@Override
	public boolean deleteByName(final String key) {
		try {
			// Clears the token rather than deleting a row: on every row for a null key, otherwise
			// on the rows with that external id.
			final SQLiteStatement statement = getUpdateStatement(
					new Column[] { tokenColumn }, key == null ? new Column[] {} : new Column[] { externalIdColumn });
			statement.clearBindings();
			bindPairs(statement, key == null ? new Object[] { tokenColumn, null }
					: new Object[] { tokenColumn, null, externalIdColumn, key });
			statement.execute();
			return true;
		} catch (final Exception e) {
			PushUtils.logException(e);
			return false;
		}
	}

	@Override
	public List<Registration> getSelectColumns() {
		return readAll(query(new Column[0], new String[0]));
	}

	@Override
	public Registration findById(final Long timeMillis) {
		final StringBuilder builder = new StringBuilder();
		// Picks the registration whose log entry covers timeMillis: loginStart <= t, and loginEnd
		// either above t or 0, with the latest start first. With t = 150, an entry from 100 to 0
		// matches and one from 100 to 120 does not.
		builder.append("SELECT ls.* FROM ").append(tableName).append(" ls");
		builder.append(" JOIN ").append(loginLogTable.tableName).append(" ll ON");
		builder.append(" (ls.").append(externalIdColumn.name).append(" = ll.").append(externalIdColumn.name).append(")");
		// timeMillis is appended as text. A null value is written as null, every comparison then
		// yields NULL, and no row comes back.
		builder.append(" WHERE ll.").append(loginStartColumn.name).append(" <=").append(timeMillis);
		builder.append(" AND (ll.").append(loginEndColumn.name).append(" > ").append(timeMillis);
		builder.append(" OR ll.").append(loginEndColumn.name).append("=0)");
		builder.append("ORDER BY ll.").append(loginStartColumn.name).append(" DESC;");
		final Cursor cursor = database.rawQuery(builder.toString(), new String[0]);
		return readFirst(cursor);
	}

	@Override
	public Registration findByIdAndName(final Long timeMillis, final String name) {
		String sql;
		String[] selectionArgs;
		// Without a name, only the setup row with the greatest loginStart is considered. It is
		// returned if no log entry covers timeMillis or if a covering entry has the same external
		// id. When every covering entry belongs to another id, the result is null.
		if (TextUtils.isEmpty(name)) {
			final StringBuilder builder = new StringBuilder();
			builder.append("SELECT ls.* FROM (SELECT * FROM ").append(tableName);
			builder.append(" ORDER BY ").append(loginStartColumn.name).append(" DESC LIMIT 1) ls");
			builder.append(" LEFT JOIN ").append(loginLogTable.tableName).append(" ll ON");
			builder.append(" (ll.").append(loginStartColumn.name).append(" <=").append(timeMillis);
			builder.append(" AND (ll.").append(loginEndColumn.name).append(" > ").append(timeMillis);
			builder.append(" OR ll.").append(loginEndColumn.name).append("=0))");
			builder.append(" WHERE ll.").append(externalIdColumn.name).append(" = ls.").append(externalIdColumn.name);
			builder.append(" OR ll.").append(externalIdColumn.name).append(" IS NULL");
			builder.append(" ORDER BY ll.").append(loginStartColumn.name).append(" DESC;");
			sql = builder.toString();
			selectionArgs = new String[0];
		} else {
			final StringBuilder builder = new StringBuilder();
			builder.append("SELECT ls.* FROM (SELECT * FROM ").append(tableName);
			builder.append(" ORDER BY ").append(loginStartColumn.name).append(" DESC LIMIT 1) ls");
			builder.append(" WHERE ls.").append(externalIdColumn.name).append(" = ? ");
			sql = builder.toString();
			selectionArgs = new String[] { name };
		}
		final Cursor cursor = database.rawQuery(sql, selectionArgs);
		return readFirst(cursor);
	}

	@Override
	public Registration findByName(final String name) {
		return readFirst(queryByValues(new String[] { name }));
	}

	@Override
	public Registration findByKey(final String key) {
		return readFirst(query(new Column[] { roleColumn }, new String[] { key }));
	}

	@Override
	public String getTableName() {
		// Returns the pushIdentifier of whichever row SQLite yields first, or null for an empty
		// table; the cursor is closed either way.
		final Cursor cursor = database.rawQuery(buildSelectSql(new Column[0]) + " LIMIT 1", new String[0]);
		try {
			if (cursor.moveToNext()) {
				return (String) readColumn(cursor, pushIdentifierColumn);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getSchema() {
		final Registration registration = readFirst(database.rawQuery(buildSelectSql(new Column[0])
				+ " LIMIT 1", new String[0]));
		// The result is null when there is no row, no device, or an empty device id.
		return registration != null && registration.getDevice() != null
				&& !TextUtils.isEmpty(registration.getDevice().getDeviceId())
				? registration.getDevice().getDeviceId() : null;
	}

	@Override
	public Registration findFirst() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(tableName);
		// There is no ORDER BY, so when several rows lack a push identifier, SQLite decides which
		// one comes first.
		builder.append(" WHERE ").append(pushIdentifierColumn.name).append(" IS NULL");
		builder.append(" OR ").append(pushIdentifierColumn.name).append(" = ?");
		final Cursor cursor = database.rawQuery(builder.toString(), new String[] { "" });
		return readFirst(cursor);
	}

	@Override
	public Registration findLast() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(tableName);
		// As in findFirst, row order is unspecified; this returns some row whose token is present
		// and not empty.
		builder.append(" WHERE ").append(tokenColumn.name).append(" IS NOT NULL");
		builder.append(" AND ").append(tokenColumn.name).append(" <> ?");
		final Cursor cursor = database.rawQuery(builder.toString(), new String[] { "" });
		return readFirst(cursor);
	}

	/**
	 * Returns rows whose pushVersion differs from the current library version, earliest created
	 * first.
	 */
	@Override
	public Registration findOldest() {
		// registrations stored by another library version are deleted on the server
		return readFirst(database.rawQuery(buildSelectSql() + " WHERE " + pushVersionColumn.name + " <> ? ORDER BY "
				+ createdColumn.name, new String[] { String.valueOf(PushConfig.getLibraryVersion()) }));
	}

	/**
	 * Only reads. It returns the first row with status login, or with status progress, loginEnd 0
	 * and updated more than 1800000 ms (30 minutes) ago. When lastConnection is above 0, it can
	 * also return a row with status clean, loginEnd 0 and updated before the computed cutoff.
	 * lastConnection is unboxed here, so null throws NullPointerException.
	 */
	@Override
	public Registration deleteById(final Long lastConnection) {
		final Long current = PushUtils.currentTimeMillis();
		String clause = "";
		List values = new ArrayList();
		values.add("login");
		values.add("progress");
		values.add(String.valueOf(current.longValue() - 1800000L));
		if (lastConnection > 0L) {
			clause = " OR (" + statusColumn.name;
			clause += " = ? AND " + loginEndColumn.name + " = 0 AND " + updatedColumn.name + " < ?)";
			// lastConnection is multiplied by 1000, and from 60 up another 30000 ms is taken off.
			// For 120 this gives 90000, so the cutoff is now minus 90000 ms; for 30 it gives
			// 30000.
			final long timeoutSeconds = lastConnection * 1000L - (lastConnection < 60L ? 0 : 30000);
			final long clean = current.longValue() - timeoutSeconds;
			values.add("clean");
			values.add(String.valueOf(clean));
		}
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(tableName);
		builder.append(" WHERE ").append(statusColumn.name).append(" = ? OR (");
		builder.append(statusColumn.name).append(" = ? AND ");
		builder.append(loginEndColumn.name).append(" = 0 AND ").append(updatedColumn.name).append(" < ?)");
		builder.append(clause);
		final Cursor cursor = database.rawQuery(builder.toString(), (String[]) values.toArray(new String[values.size()]));
		return readFirst(cursor);
	}

	@Override
	public Registration findNewest() {
		return readFirst(database.rawQuery(buildSelectSql() + " ORDER BY " + loginStartColumn.name + " DESC",
				new String[0]));
	}

	@SuppressWarnings("unchecked")
	@Override
	<T> T readRow(final Cursor cursor) {
		// The keys are the same names insert reads from toFullMap.
		final Map<String, Object> map = new HashMap();
		map.put("externalId", readColumn(cursor, externalIdColumn));
		map.put("pushVersion", readColumn(cursor, pushVersionColumn));
		map.put("pushIdentifier", readColumn(cursor, pushIdentifierColumn));
		map.put("channels", readColumn(cursor, channelColumn));
		map.put("device", readColumn(cursor, deviceColumn));
		map.put("role", readColumn(cursor, roleColumn));
		map.put("loginStart", readColumn(cursor, loginStartColumn));
		map.put("loginEnd", readColumn(cursor, loginEndColumn));
		map.put("token", readColumn(cursor, tokenColumn));
		map.put("status", readColumn(cursor, statusColumn));
		map.put("created", readColumn(cursor, createdColumn));
		map.put("updated", readColumn(cursor, updatedColumn));
		return (T) new Registration(map);
	}

	private Registration readFirst(final Cursor cursor) {
		try {
			// Only the first row is mapped. The finally block closes the cursor even if readRow
			// throws, and an empty result gives null.
			if (cursor.moveToNext()) {
				return readRow(cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}
}
