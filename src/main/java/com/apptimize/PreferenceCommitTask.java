/*
 * Opens the preferences from the store, lets the modifier apply its changes to a fresh editor, and
 * commits them with disk writes allowed on the current thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferenceCommitTask implements Runnable {
    
    PreferenceCommitTask(PreferenceStore container, Context context, PreferencesEditor modifier) {
        this.store = container;
        this.appContext = context;
        this.modifier = modifier;
    }
    
    @Override
    public void run() {
        SharedPreferences data = this.store.getPreferences(this.appContext);
        // The old policy is restored in finally even if applyEdits or commit throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = data.edit();
            this.modifier.applyEdits(data, editor);
            // Unlike apply, commit writes to disk before returning, which is why the thread policy
            // is relaxed around it.
            editor.commit();
        }
        finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    final Context appContext;
    final PreferenceStore store;
    final PreferencesEditor modifier;
}
