/*
 * One callback that reads from the given preferences and writes its changes through the given
 * editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * An edit of the preferences, run inside one commit.
 */
public interface PreferencesEditor {
    void applyEdits(SharedPreferences preferences, SharedPreferences.Editor editor);
}
