/*
 * Holds the one process-wide connection to the push database and hands out table objects bound to
 * it. initialize must run before getInstance. Callers then bracket their work with
 * beginTransaction and endTransaction, which count users: the first call opens the writable
 * database, and the last closes it and drops the cached table objects. The DAO getters create
 * those objects lazily on the current connection. open wipes the stored data by dropping and
 * recreating every table.
 */
package hu.meldalio.push.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

import hu.meldalio.push.storage.MessageDao;
import hu.meldalio.push.storage.PayloadDao;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupCallback;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushConfig;

public class DatabaseManager implements PushDatabase {

	private static SQLiteOpenHelper helper;
	private static DatabaseManager instance;

	private final AtomicInteger openCount;
	private final String databaseName;

	private SQLiteDatabase database;
	private LoginLogTable loginLogTable;
	private SetupTable setupTable;
	private PayloadTable payloadTable;
	private EventDao miscTable;

	private DatabaseManager(final Context context) {
		openCount = new AtomicInteger();
		final String name = PushConfig.getDbName(context);
		// getNoBackupFilesDir exists from API 21 on. Below that, the plain name puts the file in
		// the default database folder; from 21 the absolute path keeps it out of automatic backup.
		if (Build.VERSION.SDK_INT < 21) {
			databaseName = name;
		} else {
			databaseName = context.getNoBackupFilesDir() + "/" + name;
		}
		helper = new DatabaseHelper(context, databaseName);
	}

	public static synchronized void initialize(final Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	@Override
	public synchronized void beginTransaction() {
		// Only the first of several nested users opens the connection; later calls reuse it.
		if (openCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}
	}

	@Override
	public synchronized void endTransaction() {
		if (openCount.decrementAndGet() == 0) {
			// Each cached table object holds the connection being closed, so it is cleared and the
			// getters rebuild it on the next connection.
			loginLogTable = null;
			setupTable = null;
			payloadTable = null;
			miscTable = null;
			if (database != null) {
				database.close();
			}
		}
	}

	@Override
	public SetupCallback getSetupCallback() {
		if (loginLogTable == null) {
			loginLogTable = new LoginLogTable(database);
		}
		return loginLogTable;
	}

	@Override
	public SetupDao getSetupDao() {
		if (setupTable == null) {
			// Passing getSetupCallback makes the setup table share the login log object this
			// manager caches.
			setupTable = new SetupTable(database, getSetupCallback());
		}
		return setupTable;
	}

	@Override
	public PayloadDao getPayloadDao() {
		if (payloadTable == null) {
			payloadTable = new PayloadTable(database);
		}
		return payloadTable;
	}

	@Override
	public MessageDao getMessageDao() {
		if (miscTable == null) {
			miscTable = new EventDao(database);
		}
		return miscTable;
	}

	@Override
	public void open(final Context context) {
		// Needs a connection opened by beginTransaction first; before that, database is null.
		database.beginTransaction();
		try {
			database.execSQL(((LoginLogTable) getSetupCallback()).getDropTableSql());
			database.execSQL(((LoginLogTable) getSetupCallback()).getCreateTableSql());

			database.execSQL(((SetupTable) getSetupDao()).getDropTableSql());
			database.execSQL(((SetupTable) getSetupDao()).getCreateTableSql());

			database.execSQL(((PayloadTable) getPayloadDao()).getDropTableSql());
			database.execSQL(((PayloadTable) getPayloadDao()).getCreateTableSql());

			database.execSQL(((EventDao) getMessageDao()).getDropTableSql());
			database.execSQL(((EventDao) getMessageDao()).getCreateTableSql());

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
