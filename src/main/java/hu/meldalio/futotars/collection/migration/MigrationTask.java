/*
 * Runs the legacy-data migration for one user off the main thread, then notifies an optional
 * callback on the main thread once it has finished.
 */
package hu.meldalio.futotars.collection.migration;

import android.os.AsyncTask;

import hu.meldalio.futotars.collection.model.user.UserSession;

public class MigrationTask extends AsyncTask<Void, Void, Void> {
    private UserSession user;
    private MigrationCallback callback;

    public MigrationTask(UserSession user, MigrationCallback callback) {
        this.user = user;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserMigrator.migrate(user);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // A null callback means no one is told when the migration ends.
        if (callback != null) {
            callback.onComplete();
        }
    }

    public interface MigrationCallback {
        void onComplete();
    }
}
