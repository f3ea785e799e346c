/*
 * Writes news rows with replace semantics and deletes them by id.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotarsbackend.model.News;

public class NewsDao extends BaseDao {
    public void save(SQLiteDatabase db, News news) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", news.getId());
        initialValues.put("sport_id", news.getSportId());
        initialValues.put("public_from", news.getPublicFrom());
        initialValues.put("public_to", news.getPublicTo());
        initialValues.put("priority", news.getPriority());
        initialValues.put("title", news.getTitle());
        initialValues.put("body", news.getBody());
        // sync is stamped with the local write time, not taken from the server object.
        initialValues.put("sync", System.currentTimeMillis());

        db.replace("news", null, initialValues);
    }

    public void deleteById(SQLiteDatabase db, Long newsId) {
        deleteRow(db, "news", "id", newsId);
    }


}
