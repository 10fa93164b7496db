/*
 * Appends each UploadRecord as one row holding its JSON text, inside a session opened over the
 * given helper.
 */
package com.apptimize;

import android.content.ContentValues;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A write transaction that appends records to the JSON record table.
 */
public class EventWriter extends DatabaseSession {
    static final String TAG = EventWriter.class.getSimpleName();

    EventWriter(DatabaseHelper screenSource) {
        super(screenSource);
    }

    public void write(List<UploadRecord> records) {
        for (UploadRecord record : records) {
            try {
                JSONObject json = new JSONObject();
                record.fillJson(json);
                ContentValues row = new ContentValues();
                row.put(DatabaseHelper.JSON, json.toString());
                // insertOrThrow raises SQLException on failure, which is not caught here and ends
                // the loop.
                database.insertOrThrow(DatabaseHelper.RECORDS, null, row);
            } catch (JSONException e) {
                // A record whose JSON cannot be built is logged and skipped, and the loop goes on
                // with the next one.
                Logger.logErrorWithError(TAG, "record not written", e);
            }
        }
    }
}
