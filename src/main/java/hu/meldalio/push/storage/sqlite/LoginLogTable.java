/*
 * Keeps a log of login periods per external id. As the setup callback it turns each registration
 * change into a log write: a row is inserted for a login with an id, and otherwise the rows still
 * open are closed.
 */
package hu.meldalio.push.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.SetupCallback;
import hu.meldalio.push.support.PushUtils;

public class LoginLogTable extends BaseDao implements SetupCallback {

	private static final Column externalIdColumn = new Column("externalId", "text", 0, 1);
	private static final Column loginStartColumn = new Column("loginStart", "long", 1, 1);
	private static final Column loginEndColumn = new Column("loginEnd", "long", 2);
	private static final Column[] columns = new Column[] { externalIdColumn, loginStartColumn, loginEndColumn };

	public LoginLogTable(final SQLiteDatabase database) {
		super(database, "login_log", columns);
	}

	@Override
	public void onSetupChanged(final Registration registration) {
		saveLogin(registration.getExternalId(), registration.getLoginStart(), registration.getLoginEnd());
	}

	public void saveLogin(final String externalId, final Long loginStart, final Long loginEnd) {
		try {
			final SQLiteStatement statement;
			// Without an id this becomes an update SET loginEnd = ? WHERE loginEnd = ?, bound to
			// loginEnd and 0, so saveLogin(null, null, 500L) stamps 500 on every entry still open.
			if (externalId == null) {
				statement = getUpdateStatement(new Column[] { loginEndColumn }, new Column[] { loginEndColumn });
				statement.clearBindings();
				bindPairs(statement, new Object[] { loginEndColumn, loginEnd, loginEndColumn, 0L });
			} else {
				statement = getInsertStatement();
				statement.clearBindings();
				bindPairs(statement, new Object[] { externalIdColumn, externalId, loginStartColumn, loginStart, loginEndColumn, loginEnd });
			}
			statement.execute();
		} catch (final Exception e) {
			// Errors are logged and swallowed, and the caller gets no result back.
			PushUtils.logException(e);
		}
	}

	/**
	 * Rows are not mapped to objects here; SetupTable reads this table inside its join SQL.
	 */
	@Override
	public <T> T readRow(final Cursor cursor) {
		return null;
	}
}
