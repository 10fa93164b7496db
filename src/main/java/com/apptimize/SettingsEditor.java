package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * A write transaction on the key/value table.
 */
public class SettingsEditor extends DatabaseSession {
    SettingsEditor(ScreenSource screenSource) {
        super(screenSource);
    }

    public void put(String key, String value) {
        ContentValues row = new ContentValues();
        row.put(ScreenSource.KEY, key);
        row.put(ScreenSource.VALUE, value);
        database.insertWithOnConflict(ScreenSource.SETTINGS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        database.delete(ScreenSource.SETTINGS, ScreenSource.KEY + " = ?", new String[] {key});
    }
}
