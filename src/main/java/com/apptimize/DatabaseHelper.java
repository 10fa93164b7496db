/*
 * Wraps SQLiteOpenHelper for one store file named by DatabaseType: onCreate makes a settings table
 * keyed by text and a records table of JSON strings with growing ids. Sessions, settings editors
 * and event writers are all built on this helper. The package-level helpers read a settings value,
 * every record oldest first, the record count or the oldest record. Records that do not parse are
 * logged and skipped, and are not deleted by these helpers. warm only queues the first open on the
 * executor given at construction.
 */
package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SQLite store: a key/value table and a table of JSON records kept in insertion order.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    static final String TAG = DatabaseHelper.class.getSimpleName();
    static final String SETTINGS = "settings";
    static final String KEY = "key";
    static final String VALUE = "value";
    static final String RECORDS = "records";
    static final String ID = "id";
    static final String JSON = "json";

    /**
     * Volatile, so a write on one thread is seen by readers on others; this class itself never
     * reads or writes it.
     */
    volatile boolean warming;
    private final ThreadPoolExecutor executor;

    public DatabaseHelper(Context context, DatabaseType type, ThreadPoolExecutor executor) {
        // Schema version 1 and no cursor factory; raising the version makes SQLiteOpenHelper run
        // onUpgrade.
        super(context, type.getFileName(), null, 1);
        this.executor = executor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SETTINGS + " (" + KEY + " TEXT PRIMARY KEY, " + VALUE + " TEXT)");
        // AUTOINCREMENT keeps ids growing, so ordering by id follows insertion order.
        db.execSQL("CREATE TABLE " + RECORDS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: both tables are dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + RECORDS);
        onCreate(db);
    }

    /**
     * Opens a session; a store that cannot be opened gives a session with nothing behind it.
     */
    public SessionDataSource open() {
        try {
            return new DatabaseSession(this);
        } catch (SQLiteException e) {
            Logger.logErrorWithError(TAG, "store not opened", e);
            return new NoOpSessionDataSource(this);
        }
    }

    public SettingsEditor edit() {
        return new SettingsEditor(this);
    }

    public EventWriter openWriter() {
        return new EventWriter(this);
    }

    /**
     * Opens the database on the executor ahead of its first use.
     */
    public void warm() {
        // Returns at once; the open happens later on the executor.
        executor.execute(new DatabaseWarmer(new Database(this)));
    }

    String queryString(SQLiteDatabase db, String key) {
        Cursor cursor = db.query(SETTINGS, new String[] {VALUE}, KEY + " = ?", new String[] {key}, null, null, null);
        try {
            // Null both when the key is absent and when its stored value is SQL NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    List<JSONObject> readRecords(SQLiteDatabase db) {
        List<JSONObject> records = new ArrayList<JSONObject>();
        // Ordered by id ascending, so the list runs from oldest to newest.
        Cursor cursor = db.query(RECORDS, new String[] {JSON}, null, null, null, null, ID);
        try {
            while (cursor.moveToNext()) {
                JSONObject record = parse(cursor.getString(0));
                if (record != null) {
                    records.add(record);
                }
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    int countRecords(SQLiteDatabase db) {
        // The long count from DatabaseUtils is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, RECORDS);
    }

    /**
     * The oldest record, or null when there is none.
     */
    JSONObject readRecord(SQLiteDatabase db) {
        // Limit "1" with ascending id picks the oldest row.
        Cursor cursor = db.query(RECORDS, new String[] {JSON}, null, null, null, null, ID, "1");
        try {
            // An oldest row that does not parse also gives null, the same as an empty table.
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.logErrorWithError(TAG, "record not read", e);
            return null;
        }
    }
}
