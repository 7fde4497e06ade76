/*
 * Stores tracking events as JSON text in one SQLite database whose four tables share the same
 * shape (id, data, creation time), and reads them back oldest first. saveData appends a row,
 * loadData returns up to a limit of the oldest rows as parallel arrays of ids and parsed objects,
 * and deleteData removes rows by those ids. Both write methods report the table's remaining row
 * count. The helper sits in a static field, so each new adapter replaces the helper that every
 * instance uses.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vellatia.sdk.tk_logger_sdk.util.JsonUtils;

public class DatabaseAdapter {
    public static DatabaseHelper databaseHelper;

    public DatabaseAdapter(final TrackerSdk sdk) {
        DatabaseAdapter.databaseHelper = new DatabaseHelper(sdk.getContext());
    }

    /**
     * Index 0 holds the row ids as strings and index 1 holds the parsed objects, so ids.get(i) is
     * the row of data.get(i). Returns null when SQLite fails.
     */
    public JSONArray[] loadData(final String tableName, final int limit) {
        Cursor cursor = null;
        try {
            final JSONArray ids = new JSONArray();
            final JSONArray data = new JSONArray();
            // The table name is formatted straight into the SQL, so it must be one of the tables
            // created by the helper. Limit 50 on a table of 120 rows yields the 50 earliest rows.
            cursor = DatabaseAdapter.databaseHelper.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s ORDER BY created_time ASC LIMIT %d", tableName, limit), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String json = cursor.getString(cursor.getColumnIndex("data"));
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            // The object is parsed before either array grows, so a parse failure
                            // adds to neither array and the indexes stay aligned. Rows with empty
                            // or unparsable data never have their ids returned.
                            data.put(new JSONObject(json));
                            ids.put(cursor.getString(cursor.getColumnIndex("_id")));
                        }
                        catch (JSONException ignored) {
                            // rows that are not valid JSON are skipped
                        }
                    }
                }
            }
            return new JSONArray[]{ids, data};
        }
        catch (SQLiteException ex) {
            Logger.logError("DatabaseAdapter", "generate data error for table " + tableName, ex);
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Serialises the map, inserts it with the current wall-clock time and returns the table's row
     * count after the insert, or -1 on a SQLite error.
     */
    public int saveData(final String tableName, final Map<String, Object> map) {
        final String jsonString = JsonUtils.toJsonString(map, "");
        Logger.logInfo("DatabaseAdapter", String.format("save data %s to %s", jsonString, tableName));
        Cursor rawQuery = null;
        try {
            final SQLiteDatabase writableDatabase = DatabaseAdapter.databaseHelper.getWritableDatabase();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("data", jsonString);
            // These milliseconds are the sort key loadData orders by.
            contentValues.put("created_time", System.currentTimeMillis());
            writableDatabase.insert(tableName, null, contentValues);
            rawQuery = writableDatabase.rawQuery("SELECT COUNT(1) FROM " + tableName, null);
            rawQuery.moveToFirst();
            return rawQuery.getInt(0);
        }
        catch (SQLiteException ex) {
            Logger.logError("DatabaseAdapter", "could not add data to table " + tableName, ex);
            // the database is treated as broken and its file removed
            DatabaseAdapter.databaseHelper.close();
            // The helper is closed first, so the file is not deleted while it is open. The next
            // getWritableDatabase call creates a new file and runs onCreate, so stored rows in all
            // four tables are lost.
            DatabaseAdapter.databaseHelper.file.delete();
            return -1;
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    /**
     * Returns the number of rows left in the table after the delete, or -1 when SQLite or reading
     * the array fails.
     */
    public int deleteData(final String table, final JSONArray array) {
        Cursor rawQuery = null;
        try {
            final SQLiteDatabase writableDatabase = DatabaseAdapter.databaseHelper.getWritableDatabase();
            // The ids [3, 4, 7] produce the clause _id IN (3,4,7).
            writableDatabase.delete(table, String.format("_id IN (%s)", TextUtils.join(",", JsonUtils.toList(array))), null);
            rawQuery = writableDatabase.rawQuery("SELECT COUNT(1) FROM " + table, null);
            rawQuery.moveToFirst();
            return rawQuery.getInt(0);
        }
        catch (SQLiteException | JSONException ex) {
            Logger.logError("DatabaseAdapter", "could not clear data to table " + table, ex);
            return -1;
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        public final File file;
        
        public DatabaseHelper(final Context context) {
            // The version is 2. onUpgrade runs the same IF NOT EXISTS statements as onCreate, so
            // an upgrade keeps existing rows and only adds missing tables or the index.
            super(context, "thinkingltv.db", null, 2);
            // This path is kept so saveData can delete the database file after an error.
            this.file = context.getDatabasePath("thinkingltv.db");
        }
        
        @Override
        public void onCreate(final SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS monetization (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS behavior (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS heartbeat (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            // Only the behavior table gets an index on created_time.
            sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS time_idx ON behavior (created_time);");
        }
        
        @Override
        public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS monetization (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS behavior (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS heartbeat (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_time INTEGER NOT NULL);");
            sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS time_idx ON behavior (created_time);");
        }
    }

}
