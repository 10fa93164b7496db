/*
 * Holds one transaction on the helper's writable database. The constructor opens it, every read
 * passes the same handle to the helper, commit only marks success, and endTransaction or close
 * finishes it and drops the handle.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseSession implements SessionDataSource {
    protected SQLiteDatabase database;
    final DatabaseHelper screenSource;

    public DatabaseSession(final DatabaseHelper screenSource) {
        this.screenSource = screenSource;
        this.database = screenSource.getWritableDatabase();
        this.database.beginTransaction();
    }

    @Override
    public void commit() {
        // Marks success only; the changes are written when endTransaction runs and rolled back if
        // it runs without this call.
        this.database.setTransactionSuccessful();
    }


    @Override
    public void endTransaction() {
        try {
            this.database.endTransaction();
        } finally {
            // Cleared in finally so the session drops the handle even when ending the transaction
            // throws.
            this.database = null;
        }
    }

    public void close() {
        endTransaction();
    }

    @Override
    public String lookup(final String s) {
        return this.screenSource.queryString(database, s);
    }
    @Override
    public List<JSONObject> getRecords() {
        return this.screenSource.readRecords(this.database);
    }

    @Override
    public int count() {
        return this.screenSource.countRecords(this.database);
    }
    @Override
    public JSONObject getRecord() {
        return this.screenSource.readRecord(this.database);
    }


}
