/*
 * Read access to one store within a transaction, covering key lookups, the records and their
 * count, with commit and endTransaction to finish.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction on a store: the key/value table and the JSON records.
 */
public interface SessionDataSource {
    void commit();

    void endTransaction();

    String lookup(String key);

    List<JSONObject> getRecords();

    int count();

    JSONObject getRecord();
}
