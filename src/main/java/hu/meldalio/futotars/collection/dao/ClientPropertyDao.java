/*
 * Stores, looks up and deletes key/value rows in client_property.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotarsbackend.model.ClientProperty;

public class ClientPropertyDao extends BaseDao {
    public void save(SQLiteDatabase db, ClientProperty clientProperty) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("id", clientProperty.getId());
        initialValues.put("prop_key", clientProperty.getPropKey());
        initialValues.put("prop_value", clientProperty.getPropValue());
        // sync records the time the row was last written locally.
        initialValues.put("sync", System.currentTimeMillis());

        // replace inserts the row, or deletes the row it conflicts with on a unique key such as id
        // and inserts the new one.
        db.replace("client_property", null, initialValues);
    }

    /**
     * Returns null when no row has the key. If several rows share it, only the first row the query
     * returns is read, since there is no ORDER BY. The cursor is closed here.
     */
    public ClientProperty findByKey(SQLiteDatabase db, String propName) {
        ClientProperty clientProperty = null;
        Cursor cursor = db.rawQuery("SELECT * FROM client_property WHERE prop_key = ?", new String[]{propName});

        if (cursor.moveToFirst()) {
            clientProperty = new ClientProperty();

            clientProperty.setId(cursor.getLong(cursor.getColumnIndex("id")));
            clientProperty.setPropKey(cursor.getString(cursor.getColumnIndex("prop_key")));
            clientProperty.setPropValue(cursor.getString(cursor.getColumnIndex("prop_value")));
        }

        cursor.close();

        return clientProperty;
    }

    public void deleteById(SQLiteDatabase db, Long clientPropertyId) {
        deleteRow(db, "client_property", "id", clientPropertyId);
    }
}
