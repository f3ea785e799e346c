/*
 * Writes sport and sport unit type rows with replace semantics and deletes them by id.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotarsbackend.model.Sport;
import hu.meldalio.futotarsbackend.model.SportUnitType;

public class SportDao extends BaseDao {
    public void saveSport(SQLiteDatabase db, Sport sport) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", sport.getId());
        initialValues.put("name", sport.getName());
        // sync is the local write time of the row.
        initialValues.put("sync", System.currentTimeMillis());

        db.replace("sport", null, initialValues);
    }

    public void saveSportUnitType(SQLiteDatabase db, SportUnitType sportUnitType) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", sportUnitType.getId());
        initialValues.put("sport_id", sportUnitType.getSportId());
        initialValues.put("name", sportUnitType.getName());
        // The parent sport is referenced through sport_id.
        initialValues.put("sync", System.currentTimeMillis());

        db.replace("sport_unit_type", null, initialValues);
    }

    public void deleteSportById(SQLiteDatabase db, Long id) {
        deleteRow(db, "sport", "id", id);
    }

    public void deleteSportUnitTypeById(SQLiteDatabase db, Long id) {
        deleteRow(db, "sport_unit_type", "id", id);
    }
}
