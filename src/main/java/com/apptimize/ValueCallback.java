/*
 * A PreferencesEditor that hands a stable generated id back to its caller through a shared
 * AtomicReference. The caller keeps the reference and reads it once the edit has run.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored id inside the commit, creating and storing a new one if there is none.
 */
class ValueCallback implements PreferencesEditor {
    final AtomicReference<String> result;

    ValueCallback(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void applyEdits(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String value = prefs.getString(DeviceUtils.strings[17], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(DeviceUtils.strings[17], value);
        }
        // The result is set on both paths, so after the edit the caller's reference always holds
        // the id that is stored.
        result.set(value);
    }
}
