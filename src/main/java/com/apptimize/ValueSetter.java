/*
 * A PreferencesEditor that writes one string under the DeviceUtils.strings[8] key. It ignores the
 * preferences it is given, since it never reads a prior value.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the value DeviceUtils.loadStoredValue reads back (null removes it).
 */
class ValueSetter implements PreferencesEditor {
    final String value;

    ValueSetter(String value) {
        this.value = value;
    }

    @Override
    public void applyEdits(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(DeviceUtils.strings[8], value);
    }
}
