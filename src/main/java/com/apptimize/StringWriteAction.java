/*
 * Applies one putString of its key and value to the editor it is given, and leaves committing that
 * editor to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringWriteAction implements PreferencesEditor {
    final PreferenceStore store;
    final String key;
    final String value;

    StringWriteAction(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void applyEdits(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
