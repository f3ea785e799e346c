/*
 * Opens the app's SQLite database through SQLiteOpenHelper, seeding it on first run by copying a
 * prebuilt database file from the app's assets to the database path before the helper opens it.
 * onCreate is empty because the schema arrives with the copied file. onUpgrade clears the training
 * plans and resets the core data sync time kept in UserPrefs.
 */
package hu.meldalio.futotars.collection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.meldalio.futotars.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "FutotarsV5.db";
  private static final int DATABASE_VERSION = 2;

  public DatabaseHelper(Context context) {
    // The copy is done in a static method so it can run before super receives the database name.
    super(context, copyDatabaseFromAssets(context), null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only newVersion is checked, so any upgrade that ends at version 2 runs this step.
    if (newVersion == 2) {
      //Delete all training plans and force a new core data sync.
      db.execSQL("DELETE FROM training_plan");
      // Afterwards UserPrefs.getCoreDataSync returns 0.
      UserPrefs.resetCoreDataSync();
    }
  }

  private static String copyDatabaseFromAssets(Context context) {
    File dbFile = context.getDatabasePath(DATABASE_NAME);
    if (!dbFile.exists()) {
      try (InputStream checkDB = context.getAssets().open(DATABASE_NAME)) {

        // mkdirs also returns false when the directory already exists, so failure is only logged
        // and the copy still proceeds.
        if (!dbFile.getParentFile().mkdirs()) {
          AppLogger.logInfo("mkdirs failed");
        }

        try (OutputStream newDB = new FileOutputStream(dbFile)) {

          byte[] buffer = new byte[1024];
          int length;
          while ((length = checkDB.read(buffer)) > 0) {
            newDB.write(buffer, 0, length);
          }
          newDB.flush();
        }
      } catch (IOException ie) {
        AppLogger.logException(ie);
        // Removes a partly written file so the next start retries the copy instead of opening a
        // truncated database.
        if (dbFile.exists() && !dbFile.delete()) {
          AppLogger.logInfo("delete failed");
        }
        // The failure propagates out of the constructor.
        throw new IllegalStateException("Unable to copy database from assets", ie);
      }
    }

    return DATABASE_NAME;
  }

}
