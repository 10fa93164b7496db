/*
 * Supplies a PreferencesEditor that empties the stored preferences by calling clear on the editor
 * it is handed; neither the preferences argument nor the kept PreferenceStore is read.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Task to perform the PreferenceStore clear method
 */
class ClearPreferences implements PreferencesEditor {
    final PreferenceStore preferenceStore;

    ClearPreferences(PreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    @Override
    public void applyEdits(final SharedPreferences preferences, final SharedPreferences.Editor editor) {
        editor.clear();
    }
}
