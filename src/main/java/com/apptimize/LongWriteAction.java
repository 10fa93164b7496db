/*
 * Puts one long into a preferences editor under the given key. Committing or applying the editor
 * is left to whoever calls applyEdits.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongWriteAction implements PreferencesEditor {
    final PreferenceStore store;
    final String key;
    final long value;

    LongWriteAction(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void applyEdits(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Only the editor is touched here; the prefs argument is not read.
        editor.putLong(key, value);
    }
}
