/*
 * Keeps batches of RawDataRow records in a one-table SQLite database. Each table row holds one
 * batch, stored as a JSON array string passed through RawDataEncrypter, together with the number
 * of records in that batch. Writers either insert a new batch row, or decrypt the newest row,
 * append records, re-encrypt it and overwrite it. Readers decrypt the oldest rows in _id order and
 * flatten them into one JSONArray, and the caller can then delete those same oldest rows. The
 * counting methods sum the stored row_count column instead of decrypting anything. jsonErrorCount
 * is set by getFirstRowsJsonArray and read through getJsonErrorCount.
 */
package com.ixnoria.context.internal;

import static com.ixnoria.context.internal.Preconditions.assertNotNull;
import static com.ixnoria.context.internal.Preconditions.requireNonNegative;
import static com.ixnoria.context.internal.Preconditions.requireNonNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Writes go through the handle opened in the constructor, while queries call getReadableDatabase()
 * each time.
 */
final class RawDataBackupHelper extends SQLiteOpenHelper {

  static final String TAG = RawDataBackupHelper.class.getSimpleName();

  /**
   * In-memory copy of one table row: the primary key, the stored record count, and the data column
   * still encrypted.
   */
  private static final class BackupRow {
    /**
     * Sentinel returned when there is no row or a query fails; isEmpty() recognises it by id 0,
     * count 0 and empty data.
     */
    public static final BackupRow EMPTY = new BackupRow(0, 0, "");

    public final int id;
    public final int rowCount;
    public final String data;

    public BackupRow(final int id, final int rowCount, final String data) {
      this.id = id;
      this.rowCount = rowCount;
      this.data = data;
    }

    /**
     * True only when all three fields match the EMPTY sentinel; a real row with rowCount 0 but
     * nonempty data is not empty.
     */
    public boolean isEmpty() {
      if (id == 0 && rowCount == 0 && data.isEmpty()) {
        return true;
      } else {
        return false;
      }
    }
  }

  private final Context context;
  private final SQLiteDatabase database;
  /**
   * Number of array elements that could not be copied during the latest getFirstRowsJsonArray
   * call; it is reset to 0 at the start of each call.
   */
  private int jsonErrorCount = 0;

  /**
   * Schema version handed to SQLiteOpenHelper. When it differs from the file on disk, onUpgrade or
   * onDowngrade runs, and both drop all stored data.
   */
  private static final int version = 1;

  public RawDataBackupHelper(final Context context) {
    super(context, "RawDataBackup.db", null, version);
    requireNonNull(context, "context");

    this.context = context;
    // Opening the writable database here makes onCreate or onUpgrade run during construction, so
    // the table exists before any insert, update or delete uses this handle.
    database = getWritableDatabase();

    Logger.logWithThread(TAG, String.format("[rawdata,db] construct."));
  }

  @Override
  public void onCreate(final SQLiteDatabase sqliteDb) {
    Logger.logWithThread(TAG, String.format("[rawdata,db] onCreate()."));

    createTable(sqliteDb);
  }

  private void createTable(final SQLiteDatabase sqliteDb) {
    // _id INTEGER PRIMARY KEY aliases SQLite's rowid, which insert fills in when no _id is given.
    // Every "oldest" and "newest" query orders by this column. IF NOT EXISTS makes a repeated call
    // harmless.
    final String sql = String.format("CREATE TABLE IF NOT EXISTS %s ("
        + "%s INTEGER PRIMARY KEY, "
        + "%s INTEGER NOT NULL, "
        + "%s TEXT NOT NULL"
        + ");", "raw_data_backup", "_id",
        "row_count", "data");
    try {
      sqliteDb.execSQL(sql);
    } catch (final SQLException e) {
      Logger.logError(TAG, "[rawdata,db] creating table failed: " + e.getMessage());
    }
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    Logger.logWithThread(TAG, String.format(
        "[rawdata,db] onUpdate from %d to %d (all data destroyed).", oldVersion, newVersion));
    // A schema change discards every stored batch: the table is dropped and then recreated empty.
    db.execSQL("DROP TABLE IF EXISTS raw_data_backup");
    onCreate(db);
  }

  @Override
  public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    Logger.logWithThread(TAG, String.format(
        "[rawdata,db] onDowngrade from %d to %d (all data destroyed).", oldVersion, newVersion));
    // A downgrade reuses the upgrade path, so it also drops and recreates the table.
    onUpgrade(db, oldVersion, newVersion);
  }

  public void deleteAllRows() {
    Logger.logWithThread(TAG, String.format("[rawdata,db] delete all rows."));

    // A null where clause deletes every row; the count that delete returns is discarded.
    database.delete("raw_data_backup",
        /* whereClause= */null, /* whereArgs= */null);
  }

  /**
   * Stores the whole list as one new table row and returns its new _id. It returns -1 for an empty
   * list, for failed encryption, or when SQLiteDatabase.insert reports an error.
   */
  public long insertRows(final List<RawDataRow> rawDataRowList) {
    requireNonNull(rawDataRowList, "rawDataRowList");
    if (rawDataRowList.isEmpty()) {
      Logger.logWithThread(TAG, "[rawdata,db] WARNING, requested to insert 0 rows, abort.");
      return -1;
    }

    // buildJsonArrayChecked throws if any element failed to serialize, so the row_count stored
    // here equals the number of records in data.
    final int rowCount = rawDataRowList.size();
    final JSONArray jArr = buildJsonArrayChecked(rawDataRowList);
    final String encryptedData = encryptData(jArr.toString());

    if (encryptedData == null) {
      Logger.writeLog(TAG, "[rawdata,db] encrypting the row failed, abort.");
      return -1;
    }

    // Create a new map of values, where column names are the keys
    final ContentValues values = new ContentValues();
    values.put("row_count", rowCount);
    values.put("data", encryptedData);

    // Insert the new row, returning the primary key value of the new row
    Logger.logWithThread(TAG,
        String.format("[rawdata,db] inserting %d rows.", rawDataRowList.size()));
    return database.insert("raw_data_backup", null, values);
  }

  /**
   * Fails hard rather than store a batch whose count disagrees with its contents. For example, 5
   * input rows with one JSONException give a 4-element array, and this method throws
   * IllegalStateException.
   */
  private JSONArray buildJsonArrayChecked(final List<RawDataRow> rawDataRowList) {
    assertNotNull(rawDataRowList, "rawDataRowList");

    final JSONArray jArr = buildJsonArray(rawDataRowList);
    if (jArr.length() != rawDataRowList.size()) {
      throw new IllegalStateException(
          "input rawDataRowList size and output jArr length must match.");
    }
    return jArr;
  }

  private static JSONArray buildJsonArray(final List<RawDataRow> rawDataRowList) {
    assertNotNull(rawDataRowList, "rawDataRowList");

    final JSONArray jArr = new JSONArray();
    appendRowJson(jArr, rawDataRowList);
    return jArr;
  }

  /**
   * Appends each row's toJson() to jArr in list order, changing and returning that same array. A
   * row whose toJson throws is logged and skipped, so the array can end up shorter than the list.
   */
  private static JSONArray appendRowJson(final JSONArray jArr,
      final List<RawDataRow> rawDataRowList) {
    assertNotNull(jArr, "jArr");
    assertNotNull(rawDataRowList, "rawDataRowList");

    for (final RawDataRow rawDataRow : rawDataRowList) {
      try {
        jArr.put(rawDataRow.toJson());
      } catch (final JSONException e) {
        Logger.logError(TAG,
            "[rawdata,db] WARNING, error while parsing JSON item: " + rawDataRow.toString());
      }
    }
    return jArr;
  }

  /**
   * Counts table rows (batches), not records, by fetching only _id and reading the cursor count;
   * any SQLiteException gives 0.
   */
  public int getTotalRowCount() {
    final String table = "raw_data_backup";
    final String[] columns = new String[] {"_id",};
    final String selection = null;
    final String[] selectionArgs = null;
    final String groupBy = null;
    final String having = null;
    final String orderBy = null;

    try {
      final Cursor cursor = getReadableDatabase().query("raw_data_backup",
          columns, selection, selectionArgs, groupBy, having, orderBy);

      if (cursor == null || cursor.getCount() <= 0) {
        if (cursor != null) {
          cursor.close();
        }
        return 0;
      }

      final int rowCount = cursor.getCount();
      cursor.close();
      return rowCount;

    } catch (final SQLiteException e) {
      Logger.writeLog(TAG, "[rawdata,db] getTotalRowCount: " + e.getMessage());
    }

    return 0;
  }

  /**
   * Size in bytes of the database file as reported by File.length(), which is 0 when the file does
   * not exist.
   */
  public long getDatabaseFileSize() {
    final File f = context.getDatabasePath("RawDataBackup.db");
    return f.length();
  }

  /**
   * Number of records held in the nDbRow oldest batches, those with the smallest _id.
   */
  public int getFirstNRowCount(final int nDbRow) {
    return countRowsInOrder(nDbRow, "_id ASC");
  }

  /**
   * Number of records held in the nDbRow newest batches, those with the largest _id.
   */
  public int getLastNRowCount(final int nDbRow) {
    return countRowsInOrder(nDbRow, "_id DESC");
  }

  /**
   * Runs the query with LIMIT nDbRow in the given order and adds up row_count. For example, with
   * nDbRow 2 over batches whose counts are 10, 7 and 3 in _id order, "_id ASC" gives 17 and "_id
   * DESC" gives 10.
   */
  private int countRowsInOrder(final int nDbRow, final String order) {
    final String table = "raw_data_backup";
    final String[] columns = new String[] {"_id",
        "row_count"};
    final String selection = null;
    final String[] selectionArgs = null;
    final String groupBy = null;
    final String having = null;
    final String orderBy = order;
    final String limit = String.valueOf(nDbRow);

    try {
      final Cursor cursor = getReadableDatabase().query("raw_data_backup",
          columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      final int dbRowCount = cursor.getCount();

      if (cursor == null || dbRowCount <= 0) {
        if (cursor != null) {
          cursor.close();
        }
        return 0;
      }

      // LIMIT should keep the result at or below nDbRow; going over is only logged, and every
      // returned row is still summed.
      if (dbRowCount > nDbRow) {
        Logger.logWithThread(TAG,
            "[rawdata,db] getRawDataRowCountOfLastNDbRows: WARNING, #rows>" + nDbRow + ", #row="
                + dbRowCount);
      }

      int totalCount = 0;
      if (cursor.moveToFirst()) {
        do {
          final int count = cursor.getInt(
              cursor.getColumnIndexOrThrow("row_count"));
          totalCount += count;
        } while (cursor.moveToNext());
      }

      Logger.logWithThread(TAG, "[rawdata,db] getRawDataRowCountOfLastNDbRows: #rows=" + dbRowCount
          + ", #rawdata=" + totalCount);
      cursor.close();

      return totalCount;
    } catch (final SQLiteException e) {
      Logger.writeLog(TAG, "[rawdata,db] getRawDataRowCountOfLastNDbRows: " + e.getMessage());
    }
    return 0;
  }

  /**
   * Decrypts the newest batch, appends the new records to its array, then re-encrypts the array
   * and rewrites that row. Returns the number of rows updated, or -1 if encryption fails.
   */
  public int appendToLastRow(final List<RawDataRow> rawDataRowList) {
    requireNonNull(rawDataRowList, "rawDataRowList");

    final BackupRow row = getLastRow();
    final JSONArray jArr = decryptToJsonArray(row.isEmpty() ? null : row.data);
    Logger.logWithThread(TAG, String.format(
        "[rawdata,db] appendToLastRow(): #newRows=%d, lastRow:(id=%d rowCount=%d actualCount=%d)",
        rawDataRowList.size(), row.id, row.rowCount, jArr.length()));

    appendRowJson(jArr, rawDataRowList);
    // The update targets row.id from getLastRow, and its row_count becomes the actual array
    // length, replacing whatever value was stored before.
    return updateRow(row.id, jArr);
  }

  /**
   * Turns a stored data column into a JSONArray. An empty string, failed decryption, or text that
   * is not a JSON array all give an empty array, so callers always get one they can use.
   */
  private JSONArray decryptToJsonArray(final String encryptedData) {
    assertNotNull(encryptedData, "encryptedData");

    if (encryptedData == null || encryptedData.isEmpty()) {
      return new JSONArray();
    }

    final String data = decryptData(encryptedData);
    if (data == null) {
      Logger.writeLog(TAG, "[rawdata,db] WARNING, decryption failed, assuming empty.");
      return new JSONArray();
    }

    try {
      return new JSONArray(data);
    } catch (final JSONException e) {
      return new JSONArray();
    }
  }

  /**
   * Reads the row with the largest _id via ORDER BY _id DESC LIMIT 1. Returns BackupRow.EMPTY when
   * the table is empty or the query throws SQLiteException.
   */
  private BackupRow getLastRow() {
    final String table = "raw_data_backup";
    final String[] columns =
        new String[] {"_id", "row_count",
            "data"};
    final String selection = null;
    final String[] selectionArgs = null;
    final String groupBy = null;
    final String having = null;
    final String orderBy = "_id DESC";
    final String limit = "1";

    try {
      final Cursor cursor = getReadableDatabase().query("raw_data_backup",
          columns, selection, selectionArgs, groupBy, having,
          "_id DESC", "1");

      if (cursor == null || cursor.getCount() <= 0) {
        if (cursor != null) {
          cursor.close();
        }
        return BackupRow.EMPTY;
      }

      if (cursor.getCount() > 1) {
        Logger.logWithThread(TAG,
            "[rawdata,db] getLastRow() WARNING, #rows>1, #row=" + cursor.getCount());
      }
      cursor.moveToFirst();
      final int id = cursor.getInt(
          cursor.getColumnIndexOrThrow("_id"));
      final int rowCount = cursor.getInt(
          cursor.getColumnIndexOrThrow("row_count"));
      final String encryptedData = cursor.getString(
          cursor.getColumnIndexOrThrow("data"));
      final BackupRow row = new BackupRow(id, rowCount, encryptedData);
      cursor.close();
      return row;
    } catch (final SQLiteException e) {
      Logger.writeLog(TAG, "[rawdata,db] getLastRow: " + e.getMessage());
    }

    return BackupRow.EMPTY;
  }

  /**
   * Re-encrypts jArr and overwrites row_count and data for the row whose _id is rowId. Returns the
   * number of rows affected, which is 0 when no row has that id, or -1 when encryption fails.
   */
  private int updateRow(final int rowId, final JSONArray jArr) {
    assertNotNull(jArr, "jArr");

    final String encryptedData = encryptData(jArr.toString());
    if (encryptedData == null) {
      return -1;
    }
    // Create a new map of values, where column names are the keys
    final ContentValues values = new ContentValues();
    values.put("row_count", jArr.length());
    values.put("data", encryptedData);

    // Which row to update, based on the ID
    final String whereClause = "_id=?";
    // The id is bound as a selection argument rather than pasted into the clause.
    final String[] whereArgs = {String.valueOf(rowId)};

    // Updating the row
    Logger.logWithThread(TAG,
        String.format("[rawdata,db] updateRow(): rowId=%d rowCount=%d", rowId, jArr.length()));
    return database.update("raw_data_backup", values, whereClause,
        whereArgs);
  }

  /**
   * Flattens the records of up to limit oldest batches into one array; limit counts batches, not
   * records. Order follows _id and then position within each batch, so batches [a,b] and [c] give
   * [a,b,c]. A batch that fails to decrypt adds nothing.
   */
  public JSONArray getFirstRowsJsonArray(final int limit) {
    requireNonNegative(limit, "limit");

    final JSONArray jArr = new JSONArray();
    // Resetting here makes getJsonErrorCount describe only this call.
    jsonErrorCount = 0;

    final List<BackupRow> rows = getFirstRowDataBackupRows(limit);
    for (final BackupRow row : rows) {
      final JSONArray rowArray = decryptToJsonArray(row.data);
      for (int i = 0; i < rowArray.length(); i++) {
        try {
          jArr.put(rowArray.get(i));
        } catch (final JSONException e) {
          Logger.logWithThread(TAG,
              "[rawdata,db] getFirstRowsJsonArray(): json error, countJsonError="
                  + jsonErrorCount);
          jsonErrorCount++;
        }
      }
    }

    return jArr;
  }

  /**
   * Loads id, row_count and the still-encrypted data of up to limit oldest rows. No rows gives an
   * empty list; an SQLiteException in the middle of the loop returns the rows read so far.
   */
  private List<BackupRow> getFirstRowDataBackupRows(final int limit) {
    final String table = "raw_data_backup";
    final String[] columns =
        new String[] {"_id", "row_count",
            "data"};
    final String selection = null;
    final String[] selectionArgs = null;
    final String groupBy = null;
    final String having = null;
    final String orderBy = "_id ASC";
    final String limitInString = String.valueOf(limit);

    final List<BackupRow> rows = new ArrayList<>();
    try {
      final Cursor cursor = getReadableDatabase().query("raw_data_backup",
          columns, selection, selectionArgs, groupBy, having, "_id ASC",
          limitInString);

      if (cursor == null || cursor.getCount() <= 0) {
        if (cursor != null) {
          cursor.close();
        }
        return rows;
      }

      cursor.moveToFirst();
      do {
        final int id = cursor.getInt(
            cursor.getColumnIndexOrThrow("_id"));
        final int rowCount = cursor.getInt(
            cursor.getColumnIndexOrThrow("row_count"));
        final String encryptedData = cursor.getString(
            cursor.getColumnIndexOrThrow("data"));
        final BackupRow row = new BackupRow(id, rowCount, encryptedData);
        rows.add(row);
      } while (cursor.moveToNext());

      cursor.close();
    } catch (final SQLiteException e) {
      Logger.writeLog(TAG,
          "[rawdata,db] getFirstRowDataBackupRowList: " + e.getMessage());
    }
    return rows;
  }

  public int getJsonErrorCount() {
    return jsonErrorCount;
  }

  /**
   * Deletes up to limit batches with the smallest _id, chosen by a subquery in ascending _id
   * order, and returns how many were deleted. With the same limit, it removes the batches that
   * getFirstRowsJsonArray just read.
   */
  public int deleteFirstRows(final int limit) {
    final String whereClause = String.format(Locale.US,
        "%s IN " + "(SELECT + %s from %s ORDER BY %s ASC LIMIT %s)", "_id",
        "_id", "raw_data_backup", "_id", String.valueOf(limit));
    final String[] whereArgs = null;
    return database.delete("raw_data_backup", whereClause, whereArgs);
  }

  /**
   * Sums row_count over the limit oldest batches, the same set deleteFirstRows selects. The
   * descending order changes only the order of summing, not the total.
   */
  public int getRowCountOfFirstRows(final int limit) {
    final String table = "raw_data_backup";
    final String[] columns = new String[] {"_id",
        "row_count"};
    final String selection = String.format(Locale.US,
        "%s IN " + "(SELECT + %s from %s ORDER BY %s ASC LIMIT %s)", "_id",
        "_id", "raw_data_backup", "_id", String.valueOf(limit));
    final String[] selectionArgs = null;
    final String groupBy = null;
    final String having = null;
    final String orderBy = "_id DESC";

    int rowCount = 0;
    try {
      final Cursor cursor = getReadableDatabase().query("raw_data_backup",
          columns, selection, selectionArgs, groupBy, having,
          "_id DESC");

      if (cursor != null && cursor.moveToFirst()) {
        do {
          final int count = cursor.getInt(
              cursor.getColumnIndexOrThrow("row_count"));
          rowCount += count;
        } while (cursor.moveToNext());
      }
      cursor.close();
    } catch (final SQLiteException e) {
      Logger.writeLog(TAG,
          "[rawdata,db] getRawDataRowCountOfFirstRows: " + e.getMessage());
    }

    return rowCount;
  }

  public int clearAllRows() {
    // Passing "1" as the where clause removes every row and still makes delete return the number
    // removed.
    return database.delete("raw_data_backup", "1", null);
  }

  /**
   * Returns RawDataEncrypter's output, or null when it returns null or throws; callers treat null
   * as a reason to abort. Logged sizes come from getBytes() in the platform default charset.
   */
  private String encryptData(final String data) {
    assertNotNull(data, "data");
    if (data.isEmpty()) {
      Logger.logWithThread(TAG, "[rawdata,db] encryptData(): warning, encrypting empty string.");
    }
    try {
      final String eData = RawDataEncrypter.encrypt(context, data);
      if (eData == null) {
        Logger.logWithThread(TAG, String.format("[rawdata,db] encryptData(): original=%d bytes, failed.",
            data.getBytes().length));
      } else {
        Logger.logWithThread(TAG,
            String.format("[rawdata,db] encryptData(): original=%d bytes, encrypted=%d bytes",
                data.getBytes().length, eData.getBytes().length));
      }
      return eData;
    } catch (final Exception e) {
      Logger.logWithThread(TAG, String.format("[rawdata,db] encryptData(): failed=%s", e.getMessage()));
      return null;
    }
  }

  /**
   * Returns the decrypted text, or null when RawDataEncrypter returns null or throws;
   * decryptToJsonArray turns that null into an empty array.
   */
  private String decryptData(final String encryptedData) {
    assertNotNull(encryptedData, "encryptedData");
    if (encryptedData.isEmpty()) {
      Logger.logWithThread(TAG, "[rawdata,db] decryptData(): WARNING, decrypting empty string.");
    }
    try {
      final String data = RawDataEncrypter.decrypt(context, encryptedData);
      if (data == null) {
        Logger.logWithThread(TAG, String.format("[rawdata,db] decryptData(): original=%d bytes, failed.",
            encryptedData.getBytes().length));
      } else {
        Logger.logWithThread(TAG,
            String.format("[rawdata,db] decryptData(): encrypted=%d bytes, decrypted=%d bytes",
                encryptedData.getBytes().length, data.getBytes().length));
      }
      return data;
    } catch (final Exception e) {
      Logger.logWithThread(TAG, String.format("[rawdata,db] decryptData(): failed=%s", e.getMessage()));
      return null;
    }
  }
}
