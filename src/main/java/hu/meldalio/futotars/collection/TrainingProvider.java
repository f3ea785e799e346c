/*
 * ContentProvider giving write access to the training_session, lap and location tables under one
 * authority. onCreate initializes the shared DataManager, so DataManager.getInstance works for
 * later calls. Each write gets the database from DataManager.openDatabase and ends with
 * closeDatabase to keep the open count balanced. insert and bulkInsert use replace; delete acts
 * only on the lap path; query returns null and update returns 0.
 */
package hu.meldalio.futotars.collection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import hu.meldalio.futotars.util.AppLogger;

public class TrainingProvider extends ContentProvider {

  public static final Uri CONTENT_URI = Uri.parse("content://hu.meldalio.futotars.trainingprovider");
  public static final Uri SESSION_URI =  Uri.withAppendedPath(CONTENT_URI, "session");
  public static final Uri LAP_URI = Uri.withAppendedPath(CONTENT_URI, "lap");
  public static final Uri LOCATION_URI = Uri.withAppendedPath(CONTENT_URI, "location");

  /**
   * Codes returned by uriMatcher for the three paths; any other URI gives NO_MATCH.
   */
  private static final int SESSION_ITEMS = 10;
  private static final int LAP_ITEMS = 20;
  private static final int LOCATION_ITEMS = 30;
  private static final UriMatcher uriMatcher;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("hu.meldalio.futotars.trainingprovider", "session", SESSION_ITEMS);
    uriMatcher.addURI("hu.meldalio.futotars.trainingprovider", "lap", LAP_ITEMS);
    uriMatcher.addURI("hu.meldalio.futotars.trainingprovider", "location", LOCATION_ITEMS);
  }

  @Override
  public boolean onCreate() {
    // DatabaseHelper's constructor copies the asset database if it is missing and throws
    // IllegalStateException if that copy fails.
    DataManager.initialize(new DatabaseHelper(getContext()));
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    // Returns a directory MIME type for each known path and null for any other URI.
    switch (uriMatcher.match(uri)) {
      case SESSION_ITEMS:
        return "vnd.android.cursor.dir/vnd.hu.telekom.futotars.session_items";
      case LAP_ITEMS:
        return "vnd.android.cursor.dir/vnd.hu.telekom.futotars.lap_items";
      case LOCATION_ITEMS:
        return "vnd.android.cursor.dir/vnd.hu.telekom.futotars.location_items";
      default:
        return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db = DataManager.getInstance().openDatabase();

    // replace inserts the row, or replaces the existing one on a constraint conflict; an unmatched
    // URI writes nothing. insert returns null whatever happens.
    switch (uriMatcher.match(uri)) {
      case SESSION_ITEMS:
        db.replace("training_session", null, values);
        break;
      case LAP_ITEMS:
        db.replace("lap", null, values);
        break;
      case LOCATION_ITEMS:
        db.replace("location", null, values);
        break;
    }

    DataManager.getInstance().closeDatabase();
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return 0;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    SQLiteDatabase db = DataManager.getInstance().openDatabase();
    int count = 0;
    try {
      // All rows of the batch commit together or not at all.
      db.beginTransaction();

      switch (uriMatcher.match(uri)) {
        case SESSION_ITEMS:
          for (ContentValues val : values) {
            // replace returns the new row id, or -1 on failure, so only rows with a positive id
            // are counted. Example: three values with one failure give 2.
            count+=db.replace("training_session", null, val)>0? 1: 0;
          }
          break;
        case LAP_ITEMS:
          for (ContentValues val : values) {
            count+=db.replace("lap", null, val)>0? 1: 0;
          }
          break;
        case LOCATION_ITEMS:
          for (ContentValues val : values) {
            count+=db.replace("location", null, val)>0? 1: 0;
          }
          break;
      }

      db.setTransactionSuccessful();
    } catch (Exception ex) {
      AppLogger.logException(ex);
      // The transaction is never marked successful here, so endTransaction rolls back every row
      // and the reported count is 0.
      count = 0;
    } finally {
      // Commits only when setTransactionSuccessful was reached; closing in finally keeps the open
      // count balanced on every path.
      db.endTransaction();
      DataManager.getInstance().closeDatabase();
    }

    return count;
  }

  @Override
  public int delete(Uri uri, String where, String[] selectionArgs) {
    SQLiteDatabase db = DataManager.getInstance().openDatabase();
    int deleted = 0;

    try {
      db.beginTransaction();

      // Only lap URIs delete rows; other URIs run an empty transaction and return 0.
      switch (uriMatcher.match(uri)) {
        case LAP_ITEMS:
          deleted = db.delete("lap", where, selectionArgs);
          break;
      }

      db.setTransactionSuccessful();
    } catch (Exception ex) {
      AppLogger.logException(ex);
    } finally {
      db.endTransaction();
      DataManager.getInstance().closeDatabase();
    }
    return deleted;
  }

}
