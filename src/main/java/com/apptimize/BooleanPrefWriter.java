package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements SharedPreferencesEditor {
    final PreferenceStore store;
    final String key;
    final boolean value;

    BooleanPrefWriter(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
