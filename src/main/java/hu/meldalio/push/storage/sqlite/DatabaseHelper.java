/*
 * Creates and rebuilds the SQLite schema of the push storage. Four table objects are built on the
 * given database only to produce their CREATE and DROP statements. Creation runs every CREATE in
 * one transaction. An upgrade drops all four tables in its own transaction and then calls onCreate
 * again, so stored rows do not survive a version change.
 */
package hu.meldalio.push.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(final Context context, final String databaseName) {
		// The last argument is the schema version; raising it makes SQLiteOpenHelper call
		// onUpgrade on existing databases.
		super(context, databaseName, null, 2);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		database.beginTransaction();
		try {
			final LoginLogTable loginLogTable = new LoginLogTable(database);
			final SetupTable setupTable = new SetupTable(database);
			final PayloadTable payloadTable = new PayloadTable(database);
			final EventDao messageTable = new EventDao(database);
			database.execSQL(loginLogTable.getCreateTableSql());
			database.execSQL(setupTable.getCreateTableSql());
			database.execSQL(payloadTable.getCreateTableSql());
			database.execSQL(messageTable.getCreateTableSql());
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		database.beginTransaction();
		try {
			final LoginLogTable loginLogTable = new LoginLogTable(database);
			final SetupTable setupTable = new SetupTable(database);
			final PayloadTable payloadTable = new PayloadTable(database);
			final EventDao messageTable = new EventDao(database);
			database.execSQL(loginLogTable.getDropTableSql());
			database.execSQL(setupTable.getDropTableSql());
			database.execSQL(payloadTable.getDropTableSql());
			database.execSQL(messageTable.getDropTableSql());
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		onCreate(database);
	}
}
