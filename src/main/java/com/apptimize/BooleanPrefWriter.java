/*
 * Holds a single boolean put for one key. applyEdits writes it into the editor it is given and
 * leaves committing or applying the edit to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferencesEditor {
    final PreferenceStore store;
    final String key;
    final boolean value;

    BooleanPrefWriter(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void applyEdits(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
