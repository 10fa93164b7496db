/*
 * Writes and deletes rows of the settings key/value table through the session's database handle.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * A write transaction on the key/value table.
 */
public class SettingsEditor extends DatabaseSession {
    SettingsEditor(DatabaseHelper screenSource) {
        super(screenSource);
    }

    public void put(String key, String value) {
        ContentValues row = new ContentValues();
        row.put(DatabaseHelper.KEY, key);
        row.put(DatabaseHelper.VALUE, value);
        // CONFLICT_REPLACE makes put an upsert: a row that clashes with an existing one on a
        // unique key replaces it instead of failing.
        database.insertWithOnConflict(DatabaseHelper.SETTINGS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        // The key is passed as a bound argument, and removing a key that is absent simply deletes
        // no rows.
        database.delete(DatabaseHelper.SETTINGS, DatabaseHelper.KEY + " = ?", new String[] {key});
    }
}
