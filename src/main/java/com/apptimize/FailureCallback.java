/*
 * Holds the settings, the entry and the JSON error of one failed save in final fields.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * The details of a setting that could not be saved, as reported to the ErrorReporter.
 */
class FailureCallback {
    final PersistentSettings settings;
    final SettingEntry<?> entry;
    final JSONException error;

    FailureCallback(PersistentSettings settings, SettingEntry<?> entry, JSONException error) {
        this.settings = settings;
        this.entry = entry;
        this.error = error;
    }

    @Override
    public String toString() {
        // Example: an entry whose setter key is "version" gives "version: " followed by the
        // exception's own text.
        return entry.getSetter().getKey() + ": " + error;
    }
}
