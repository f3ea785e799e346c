/*
 * Generic SQLite table helper. It turns an array of Column descriptors into CREATE, SELECT,
 * INSERT, UPDATE and DELETE SQL, and binds or reads each value by its column's type string. A
 * subclass passes its table name and columns once. Columns with flag bit 1 form the key used by
 * queryByValues and deleteRow. When no column carries bit 2, the same columns also form the
 * composite primary key. Compiled insert, update and delete statements are cached per instance and
 * re-bound on every call. "json" values are stored as text through JsonConverter, and "byte"
 * values as Java-serialized blobs.
 */
package hu.meldalio.push.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.ArrayMap;

import hu.meldalio.push.support.JsonConverter;
import hu.meldalio.push.support.PushUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class BaseDao {
    final SQLiteDatabase database;
    final String tableName;
    private final Column[] columns;

    /**
     * Keyed by the generated SET and WHERE text, so each distinct column combination compiles only
     * once.
     */
    private final Map<String, SQLiteStatement> updateStatements;
    private Column[] cachedSelectColumns;
    private final Map<String, SQLiteStatement> deleteStatements;
    private SQLiteStatement insertStatement;

    BaseDao(SQLiteDatabase database, String tableName, Column[] columns) {
        this.database = database;
        this.tableName = tableName;
        this.columns = columns;

        updateStatements = new ArrayMap<>();
        deleteStatements = new ArrayMap<>();
    }

    /**
     * flags is a bit set. Bit 1 marks a key column, 2 adds PRIMARY KEY AUTOINCREMENT, 4 adds
     * UNIQUE and 8 adds NOT NULL; flags 9 means a NOT NULL key column. index is the cursor
     * position read by readColumn. Because the code uses SELECT * and positional INSERT VALUES,
     * the order of the columns array must match the table's column order.
     */
    public static class Column {
        public final String  name;
        public final String  type;
        public final int     index;
        public final int flags;

        public Column(String name, String type, int index){
            this(name, type, index, 0);
        }

        public Column(String name, String type, int index, int flags) {
            this.name = name;
            this.type = type;
            this.index = index;
            this.flags = flags;
        }
    }

    private static byte[] serialize(Object obj) throws IOException {
        if (obj == null) return null;
        ByteArrayOutputStream b = null;
        try {
            b = new ByteArrayOutputStream();
            ObjectOutputStream o = new ObjectOutputStream(b);
            o.writeObject(obj);
            return b.toByteArray();
        } finally {
            if (b != null) b.close();
        }
    }

    /**
     * A null or empty blob gives null. The cast is unchecked, so a wrong type only fails where the
     * caller uses the result.
     */
    private static <T> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes == null || bytes.length == 0) return null;
        ObjectInputStream s = null;
        try {
            s = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return (T)s.readObject();
        } finally {
            if (s != null) s.close();
        }
    }

    /**
     * Built lazily in two passes, first counting and then filling. Columns with flags {1, 0, 9}
     * give an array of the first and third.
     */
    private Column[] getSelectColumns() {
        if (cachedSelectColumns == null) {
            int n = 0;
            for (Column column : columns)
                if ((column.flags & 1) == 1) n++;

            cachedSelectColumns = new Column[n];
            n = 0;
            for (Column column : columns)
                if ((column.flags & 1) == 1) cachedSelectColumns[n++] = column;
        }
        return cachedSelectColumns;
    }

    /**
     * Columns a and b give "SELECT * FROM t WHERE a = ? AND b = ?". No columns gives a query for
     * the whole table.
     */
    String buildSelectSql(Column... searchColumns) {
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        sb.append(tableName);
        if (searchColumns.length > 0) {
            sb.append(" WHERE ");
            sb.append(joinColumnNames(searchColumns, " = ? AND ")).append(" = ?");
        }
        return sb.toString();
    }

    /**
     * rawQuery binds the arguments as strings, positionally, so they must follow the order of
     * selectColumns.
     */
    Cursor query(Column[] selectColumns, String... selectionArgs) {
        return database.rawQuery(buildSelectSql(selectColumns), selectionArgs);
    }

    Cursor queryByValues(String... values) {
        return query(getSelectColumns(), values);
    }

    SQLiteStatement getInsertStatement() {
        if (insertStatement == null) {
            String placeholders = repeatPlaceholders(columns, "?", ",").toString();
            insertStatement = database.compileStatement("INSERT OR REPLACE INTO " + tableName + " VALUES (" + placeholders + ")");
        }

        return insertStatement;
    }

    /**
     * INSERT OR REPLACE means a row that collides on a primary key or UNIQUE column replaces the
     * old row. Values go positionally in the order of the columns array. The new rowid is
     * returned.
     */
    long insertRow(Object... values) {
        return bindValues(getInsertStatement(), columns, values).executeInsert();
    }

    /**
     * Callers bind the SET values first and the WHERE values after them, for example through
     * bindPairs. With no where columns the statement updates every row.
     */
    SQLiteStatement getUpdateStatement(Column[] updateColumns, Column... whereColumns) {
        String updateDefinition = joinColumnNames(updateColumns, " = ?, ").append(" = ?").toString();
        String whereDefinition = joinColumnNames(whereColumns, " = ? AND ").append(" = ?").toString();
        String key = updateDefinition + whereDefinition;
        if (!updateStatements.containsKey(key)) {
            StringBuilder updateSql = new StringBuilder("UPDATE ");
            updateSql.append(tableName).append(" SET ").append(updateDefinition);
            if (whereColumns.length > 0)
                updateSql.append(" WHERE ").append(whereDefinition);

            updateStatements.put(key, database.compileStatement(updateSql.toString()));
        }
        return updateStatements.get(key);
    }

    private SQLiteStatement getDeleteStatement(Column... whereColumns) {
        String whereDefinition = joinColumnNames(whereColumns, " = ? AND ").append(" = ?").toString();

        if (!deleteStatements.containsKey(whereDefinition)) {
            StringBuilder updateSql = new StringBuilder("DELETE FROM ");
            updateSql.append(tableName);
            if (whereColumns.length > 0)
                updateSql.append(" WHERE ").append(whereDefinition);

            deleteStatements.put(whereDefinition, database.compileStatement(updateSql.toString()));
        }
        return deleteStatements.get(whereDefinition);
    }

    /**
     * Values must follow the key-column order. With no key columns the statement has no WHERE
     * clause and clears the table.
     */
    void deleteRow(Object... values) {
        SQLiteStatement statement = getDeleteStatement(getSelectColumns());
        bindValues(statement, getSelectColumns(), values);
        statement.execute();
    }

    private SQLiteStatement bindValues(SQLiteStatement sqLiteStatement, Column[] columns, Object... values) {

        // Cached statements keep earlier bindings, so these are cleared first. Any parameter left
        // without a value then binds as NULL.
        sqLiteStatement.clearBindings();

        for (int i = 0; i < values.length; ) {
            Column column = columns[i];
            Object value = values[i];
            // SQLite parameters are 1-based. ++i passes i+1 and also advances the loop, so
            // values[0] binds to parameter 1 with columns[0].
            bindColumn(sqLiteStatement, ++i, column, value);
        }

        return sqLiteStatement;
    }

    /**
     * Takes alternating Column and value arguments. Only the values advance the parameter index,
     * so (c1, v1, c2, v2) binds v1 at 1 and v2 at 2.
     */
    SQLiteStatement bindPairs(SQLiteStatement sqLiteStatement, Object... pairs) {

        sqLiteStatement.clearBindings();

        Column column = null;
        for (int i = 0, index = 0; i < pairs.length; i++) {
            if (i % 2 == 0)
                column = (Column)pairs[i];
            else
                bindColumn(sqLiteStatement, ++index, column, pairs[i]);
        }

        return sqLiteStatement;
    }

    private SQLiteStatement bindColumn(SQLiteStatement sqLiteStatement, int index, Column column, Object value) {
        return bindByType(sqLiteStatement, index, column.type, value);
    }

    SQLiteStatement bindByType(SQLiteStatement sqLiteStatement, int index, String type, Object value) {
        // Null binds NULL whatever the type.
        if (value == null) {
            sqLiteStatement.bindNull(index);
        } else {
            switch (type) {
                case "integer":
                case "long":
                    // Numbers are parsed from toString(), so both 42L and "42" bind as 42. A
                    // non-numeric string throws NumberFormatException.
                    sqLiteStatement.bindLong(index, Long.parseLong(value.toString()));
                    break;
                case "real":
                    sqLiteStatement.bindDouble(index, Double.valueOf(value.toString()));
                    break;
                case "text":
                    sqLiteStatement.bindString(index, value.toString());
                    break;
                case "json":
                    sqLiteStatement.bindString(index, JsonConverter.toJsonString(value));
                    break;
                case "byte":
                    try {
                        sqLiteStatement.bindBlob(index, serialize(value));
                    } catch (IOException e) {
                        PushUtils.logException(e);
                        // A value that cannot be serialized is stored as NULL instead of failing
                        // the whole statement.
                        sqLiteStatement.bindNull(index);
                    }
                    break;
                // An unknown type only logs, which leaves the parameter NULL after clearBindings.
                default:
                    PushUtils.logError("Bind error, unknown type");
                    break;
            }
        }
        return sqLiteStatement;
    }

    <T> T readRow(Cursor cursor) {
        // The default row form is a map from column name to value. EventDao overrides this to
        // build typed records.
        Map<String, Object> entry = new ArrayMap<>();

        for (Column column : columns) {
            Object value = readColumn(cursor, column);
            entry.put(column.name, value);
        }

        return (T)entry;
    }

    Object readColumn(Cursor cursor, Column column){
        Object value = null;
        switch (column.type){
            case "integer":
            case "long":
                value = cursor.getLong(column.index);
                break;
            case "real":
                value = cursor.getDouble(column.index);
                break;
            case "text":
                value = cursor.getString(column.index);
                break;
            case "json":
                try {
                    // Unparsable JSON is logged, and the value stays null.
                    value = JsonConverter.parse(cursor.getString(column.index));
                } catch (JSONException e) {
                    PushUtils.logException(e);
                }
                break;
            case "byte":
                try {
                    value = deserialize(cursor.getBlob(column.index));
                } catch (ClassNotFoundException | IOException e) {
                    PushUtils.logException(e);
                }
                break;
        }
        return value;
    }

    <T> List<T> readAll(Cursor cursor) {
        // The cursor is closed even when reading a row throws.
        List<T> entries = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                entries.add(readRow(cursor));
            }
        } finally {
            cursor.close();
        }

        return entries;
    }

    /**
     * Builds the table definition, mapping "json" to text. With a integer (flags 1) and b text
     * (flags 0) it gives "CREATE TABLE t ( `a` integer,  `b` text,  PRIMARY KEY( a )  );".
     */
    public String getCreateTableSql(){
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        StringBuilder additionalFlags = null;
        boolean showPrimaryKey = false;

        for (Column column : columns) {
            if (column.flags > 0) {
                additionalFlags = new StringBuilder();
                if ((column.flags & 8) > 0) additionalFlags.append(" NOT NULL ");
                if ((column.flags & 2) > 0) {
                    additionalFlags.append(" PRIMARY KEY AUTOINCREMENT ");
                    showPrimaryKey = true;
                }
                if ((column.flags & 4) > 0) additionalFlags.append(" UNIQUE ");
            }

            sb.append(" `").append(column.name).append("` ").append("json".equals(column.type) ? "text" : column.type);

            if (additionalFlags != null)
            {
                sb.append(additionalFlags);
                // Reset so one column's constraints do not carry over to the next column.
                additionalFlags = null;
            }

            sb.append(", ");
        }
        // A table with an autoincrement column never gets the composite key, even if other columns
        // carry bit 1. In that case only the trailing comma is removed.
        if (!showPrimaryKey && getSelectColumns().length > 0) {
            sb.append(" PRIMARY KEY( ").append(joinColumnNames(getSelectColumns(), ", ")).append(" ) ");
        } else {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }

        return sb.append(" );").toString();
    }

    public String getDropTableSql(){
        return "DROP TABLE IF EXISTS " + tableName;
    }

    private StringBuilder joinColumnNames(Column[] columns, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i != 0) sb.append(separator);
            sb.append(columns[i].name);
        }
        return sb;
    }

    /**
     * The count can come from an Integer, an array or a Collection, and any other type gives an
     * empty result. For example, 3 with "?" and "," gives "?,?,?".
     */
    StringBuilder repeatPlaceholders(Object values, String placeholder, String separator) {
        int count = 0;
        if (values instanceof Integer) {
            count = (int)values;
        } else if (values.getClass().isArray()) {
            count = Array.getLength(values);
        } else if (values instanceof Collection) {
            count = ((Collection) values).size();
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i != 0) sb.append(separator);
            sb.append(placeholder);
        }

        return sb;
    }
}
