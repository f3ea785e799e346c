/*
 * Storage entry point that hands out the DAOs. PayloadHandler brackets each DAO use with
 * beginTransaction and endTransaction.
 */
package hu.meldalio.push.storage;

import android.content.Context;

public interface PushDatabase {

    void open(Context context);

    SetupDao getSetupDao();

    PayloadDao getPayloadDao();

    MessageDao getMessageDao();

    SetupCallback getSetupCallback();

    public void beginTransaction();

    public void endTransaction();
}
