/*
 * Stores batches of metrics in a SQLite table inside the file "Ixnoria.db". Each row holds one
 * encrypted JSON array of metric objects, together with the number of metrics in it. Writers
 * either add a new row with insertMetrics or merge into the newest row with appendToLastRow.
 * Readers use getFirstRows to take the oldest rows in _id order, decrypt them and flatten them
 * into one array, and deleteFirstRows removes those same oldest rows. Every row's data goes
 * through the shared dataCipher. Writes use the connection opened in the constructor, while
 * queries go through getReadableDatabase.
 */
package com.ixnoria.context.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

final class MetricDatabase extends SQLiteOpenHelper {

    static final String TAG = MetricDatabase.class.getSimpleName();

    /**
     * Kept only so that deleteDatabase can remove the database file.
     */
    private Context context;
    /**
     * Opened once in the constructor and used for insert, update and delete; deleteDatabase closes
     * it.
     */
    private SQLiteDatabase database;
    private String tableName;

    /**
     * Encrypts and decrypts each row's JSON text; the encrypt and decrypt wrappers below turn any
     * exception from it into null.
     */
    private AesEncryptor dataCipher;

    /**
     * An in-memory copy of one table row, with encryptedData holding the undecrypted blob from the
     * data column.
     */
    private static final class Row {
        /**
         * A sentinel that getLastRow returns when the table has no rows.
         */
        public static final Row EMPTY = new Row(0, 0, null);

        public final int rowId;
        public final int metricCount;
        public final byte[] encryptedData;

        public Row(int rowId, int metricCount, byte[] encryptedData) {
            this.rowId = rowId;
            this.metricCount = metricCount;
            this.encryptedData = encryptedData;
        }

        /**
         * The test compares field values, not identity. Because the data column is NOT NULL, a row
         * read from the table carries a non-null blob, so only the sentinel passes.
         */
        public boolean isEmpty() {
            if (rowId == 0 && metricCount == 0 && encryptedData == null) {
                return true;
            } else {
                return false;
            }
        }

    }

    MetricDatabase(Context context, String tableName, int version, AesEncryptor dataCipher) {
        super(context, "Ixnoria.db", null, version);
        this.context = context;
        this.tableName = tableName;
        this.dataCipher = dataCipher;
        // Opening the database here runs onCreate, onUpgrade or onDowngrade as the stored version
        // requires, before any other method touches the table.
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logWithThread(TAG, String.format("[metric,db] onCreate()."));
        // The _id column is the rowid alias, so ids come from the insert order. The count column
        // holds the number of metrics in the row, and the data column holds the encrypted JSON
        // array text.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s ("
                + "_id INTEGER PRIMARY KEY, count INTEGER NOT NULL, data BLOB NOT NULL);", tableName));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logWithThread(TAG, String.format(
                "[metric,db] onUpdate from %d to %d (all data destroyed).", oldVersion, newVersion));
        // Upgrades and downgrades both drop and recreate the table, so any version change loses
        // every stored metric; no migration is done.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logWithThread(TAG, String.format(
                "[metric,db] onDowngrade from %d to %d (all data destroyed).", oldVersion,
                newVersion));
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * After this method runs, the held connection is closed, so the table methods that use
     * database directly cannot be used on this instance.
     */
    public void deleteDatabase() {
        Logger.logWithThread(TAG, String.format("[metric,db] delete database."));
        try {
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException e) {
            // A failed drop is only logged, and the method still goes on to close the connection
            // and delete the file.
            Logger.logWithThread(TAG, "drop failed.");
        }
        database.close();
        // Removes the whole "Ixnoria.db" file, including every table kept under that name, not only
        // tableName.
        if (context.deleteDatabase("Ixnoria.db")) {
            Logger.logWithThread(TAG, "[metric,db] delete database -> successful.");
        } else {
            Logger.logWithThread(TAG, "[metric,db] delete database -> failed.");
        }
    }

    /**
     * Puts the whole list into one new row and returns the new row id from SQLiteDatabase.insert,
     * which is -1 on an insert error. It also returns -1 for an empty list or a failed encryption.
     * For example, three metrics become one row with count 3 and data holding the encrypted text
     * of "[{...},{...},{...}]".
     */
    public long insertMetrics(final List<Metric> metricList) {
        Preconditions.requireNonNull(metricList, "metricList");
        if (metricList.isEmpty()) {
            Logger.logWithThread(TAG, "[metric,db] WARNING, requested to insert 0 rows, abort.");
            return -1;
        }

        final int metricCount = metricList.size();
        // If any metric fails to serialize, this throws rather than storing a row whose array is
        // shorter than the count written below.
        final JSONArray jArr = toValidatedJsonArray(metricList);
        final byte[] encryptedData = encrypt(jArr.toString());

        if (encryptedData == null) {
            Logger.writeLog(TAG, "[metric,db] WARNING, encrypting the row failed, abort.");
            return -1;
        }

        final ContentValues values = new ContentValues();
        values.put("count", metricCount);
        values.put("data", encryptedData);
        Logger.logWithThread(TAG, String.format("[metric,db] inserting %d rows.", metricList.size()));
        return database.insert(tableName, null, values);
    }

    /**
     * Builds the array and checks that its length equals the list size; a mismatch can only come
     * from a metric skipped by appendMetrics.
     */
    private JSONArray toValidatedJsonArray(List<Metric> metricList) {
        // returns non-null JSONArray object
        Preconditions.assertNotNull(metricList, "metricList");
        final JSONArray jArr = toJsonArray(metricList);
        if (jArr.length() != metricList.size()) {
            throw new IllegalStateException(
                    "input metricList size and output jArr length must match.");
        }
        return jArr;
    }

    private static JSONArray toJsonArray(List<Metric> metricList) {
        // returns non-null JSONArray object
        Preconditions.assertNotNull(metricList, "metricList");
        final JSONArray jArr = new JSONArray();
        appendMetrics(jArr, metricList);
        return jArr;
    }

    /**
     * Adds each metric to jArr in list order and returns that same array. A metric whose toJson
     * throws is logged and left out, so the array can end up shorter than the list.
     */
    private static JSONArray appendMetrics(JSONArray jArr, List<Metric> metricList) {
        // returns non-null object
        Preconditions.assertNotNull(jArr, "jArr");
        Preconditions.assertNotNull(metricList, "metricList");
        for (final Metric metric : metricList) {
            try {
                jArr.put(metric.toJson());
            } catch (JSONException e) {
                Logger.logError(TAG, "[metric,db] WARNING, error while parsing JSON item: "
                        + metric.toString());
            }
        }
        return jArr;
    }

    /**
     * Merges new metrics into the newest row instead of adding a row; with no row yet, they go
     * into a new one. If that row cannot be decrypted or parsed, its old content is replaced by
     * only the new metrics. Returns the updated-row count, or -1 when encryption fails.
     */
    public int appendToLastRow(List<Metric> metricList) {
        Preconditions.requireNonNull(metricList, "metricList");
        // This is the row with the highest _id; when the table is empty, the Row.EMPTY sentinel
        // comes back.
        Row row = getLastRow();
        if (row.isEmpty()) {
            // The new row id is mapped to 1, so the result has the same meaning as updateRow's
            // affected-row count.
            return insertMetrics(metricList) < 0 ? -1 : 1;
        }

        byte[] encryptedData = row.encryptedData;
        // method returns non-null JSONArray object
        JSONArray jArr = decryptToJsonArray(encryptedData);

        Logger.logWithThread(TAG, String.format(
                "[metric,db] appendToLastRow(): #newEvents=%d, lastRow:(id=%d metricCount=%d actualCount=%d)",
                metricList.size(), row.rowId, row.metricCount, jArr.length()));

        // Unlike insertMetrics, a metric that fails toJson is simply skipped here. The stored
        // count is then rewritten from the merged array's length in updateRow. For example, if the
        // last row holds 4 metrics, 3 new ones arrive and one of them fails, the row ends up with
        // count 6.
        appendMetrics(jArr, metricList);
        return updateRow(row.rowId, jArr);
    }

    /**
     * Orders rows by _id descending with a limit of 1, so the result is the newest row. The cursor
     * is closed on both paths.
     */
    private Row getLastRow() {
        final String table = tableName;
        final String[] columns = {
                "_id", "count", "data"
        };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = "_id DESC";
        final String limit = "1";
        final Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 1) {
                Logger.logWithThread(TAG, String.format(
                        "[metric,db] getLastRow() WARNING, returned more than 1 row. #row=%d",
                        cursor.getCount()));
            }
            cursor.moveToFirst();
            final int id;
            final int metricCount;
            final byte[] encryptedData;

            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            metricCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            encryptedData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
            Row row = new Row(id, metricCount, encryptedData);
            cursor.close();
            return row;
        } else {
            Logger.logWithThread(TAG, "[metric,db] getLastRow() WARNING, last row is empty.");
            if (cursor != null) {
                cursor.close();
            }
            return Row.EMPTY;
        }
    }

    /**
     * Three cases give an empty array: an empty blob, a failed decryption and text that is not a
     * JSON array. Callers therefore cannot tell a corrupt row from an empty one.
     */
    private JSONArray decryptToJsonArray(byte[] encryptedData) {
        // method returns non-null JSONArray object
        Preconditions.assertNotNull(encryptedData, "encryptedData");
        if (encryptedData.length == 0) {
            Logger.writeLog(TAG, "[metric,db] WARNING, decrypting an empty, return empty.");
            return new JSONArray();
        }
        final String data = decrypt(encryptedData);
        if (data == null) {
            Logger.writeLog(TAG, "[metric,db] WARNING, decryption failed, assuming empty.");
            return new JSONArray();
        }
        final JSONArray jArr;
        try {
            jArr = new JSONArray(data);
        } catch (JSONException e) {
            Logger.writeLog(TAG, "[metric,db] WARNING, creating a JSON array failed, return empty.");
            return new JSONArray();
        }
        return jArr;
    }

    /**
     * Re-encrypts the whole array and sets count to its length. It returns the number of rows
     * updated (1 when rowId exists, otherwise 0), or -1 when encryption fails.
     */
    private int updateRow(final int rowId, final JSONArray jArr) {
        Preconditions.assertNotNull(jArr, "jArr");
        final byte[] encryptedData = encrypt(jArr.toString());
        if (encryptedData == null) {
            // fail
            return -1;
        }
        final String table = tableName;
        final ContentValues values = new ContentValues();
        values.put("count", jArr.length());
        values.put("data", encryptedData);
        final String whereClause = "_id=?";
        final String[] whereArgs = {
                String.valueOf(rowId)
        };
        Logger.logWithThread(TAG, String.format(
                "[metric,db] updateRow(): rowId=%d metricCount=%d", rowId, jArr.length()));
        return database.update(table, values, whereClause, whereArgs);
    }

    /**
     * Reads only the stored count column of the newest row, without decrypting anything, and
     * returns 0 when the table is empty.
     */
    public int getEventCountOfLastRow() {
        final String table = tableName;
        final String[] columns = {
                "_id", "count"
        };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = "_id DESC";

        final String limit = "1";
        final Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 1) {
                Logger.logWithThread(TAG,
                        "[metric,db] getEventCountOfLastRow(): WARNING, returned more than 1 row. #row="
                                + cursor.getCount());
            }
            cursor.moveToFirst();

            final int metricCount;
            metricCount = cursor.getInt(cursor
                    .getColumnIndexOrThrow("count"));

            cursor.close();
            return metricCount;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }
    }

    /**
     * The limit counts rows, not metrics, and requirePositive rejects zero or negative values. The
     * metrics come out in _id order, and no rows are removed. For example, with limit 2 and oldest
     * rows holding 3 and 5 metrics, the result has 8 elements. A row that fails to decrypt adds
     * nothing.
     */
    public JSONArray getFirstRows(final int limit) {
        Preconditions.requirePositive(limit, "limit");
        final JSONArray jArr = new JSONArray();
        // returns a non-null list
        final List<Row> rows = selectFirstRows(limit);
        for (final Row row : rows) {
            // decryptToJsonArray returns non-null JSONArray object
            final JSONArray rowArray = decryptToJsonArray(row.encryptedData);
            for (int i = 0; i < rowArray.length(); i++) {
                try {
                    jArr.put(rowArray.get(i));
                } catch (JSONException e) {
                    Logger.logWithThread(TAG,
                            "[metric,db] WARNING, getFirstRowsJsonArray(): json error, skip.");
                }
            }
        }
        return jArr;
    }

    /**
     * Orders rows by _id ascending, so the oldest rows come first. An empty table gives an empty
     * list, never null.
     */
    private List<Row> selectFirstRows(final int limit) {
        final String table = tableName;
        final String[] columns = {
                "_id", "count", "data"
        };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = "_id ASC";
        final String limitInString = String.valueOf(limit);
        final Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limitInString);
        List<Row> rows = new ArrayList<Row>();
        if (cursor != null && cursor.getCount() > 0) {
            // Entries are added while the cursor advances; do-while is used because moveToFirst
            // already sits on the first row and the count check guarantees that row exists.
            cursor.moveToFirst();
            do {
                final int id;
                final int metricCount;
                final byte[] encryptedData;

                id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                metricCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                encryptedData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
                Row row = new Row(id, metricCount, encryptedData);
                rows.add(row);
            } while (cursor.moveToNext());

            cursor.close();
            return rows;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return rows;
        }
    }

    // delete-first-rows
    public int deleteFirstRows(final int limit) {
        final String table = tableName;
        final String where = String.format(
                Locale.US,
                "%s IN (SELECT + %s from %s ORDER BY %s ASC LIMIT %s)",
                "_id",
                "_id", tableName, "_id", String.valueOf(limit));
        // Every value is already written into the where text, so no arguments are bound.
        final String[] whereArgs = null;
        return database.delete(table, where, whereArgs);
    }

    // delete-all-rows
    public int deleteAllRows() {
        final String table = tableName;
        // A where clause of "1" matches every row, and passing it rather than null makes
        // SQLiteDatabase.delete report how many rows were removed.
        return database.delete(table, "1", null);
    }

    // /////////////////////////////////////////////////////
    // encrypt/decrypt strings

    private byte[] encrypt(String clearText) {
        try {
            // Any exception from the cipher becomes null here, and insertMetrics and updateRow
            // both treat that null as failure and return -1.
            return dataCipher.encrypt(clearText);
        } catch (Exception e) {
            Logger.logWithThread(TAG, "[metric,db] WARNING, encryption failed.");
            return null;
        }
    }

    private String decrypt(byte[] cipherBytes) {
        try {
            // A null result from here makes decryptToJsonArray fall back to an empty array.
            return dataCipher.decrypt(cipherBytes);
        } catch (Exception e) {
            Logger.logWithThread(TAG, "[metric,db] WARNING, decryption failed.");
            return null;
        }
    }

}
