/*
 * Reads one boolean from the SharedPreferences that PreferenceStore returns for the app context
 * and stores it in an AtomicReference, so the read can run on another thread and the caller picks
 * up the value afterward. The default value is used when the key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPrefReader implements Runnable {
    final AtomicReference result;
    final String key;
    final PreferenceStore store;
    final Context appContext;
    final boolean defValue;

    BooleanPrefReader(PreferenceStore store, AtomicReference result, Context appContext, String key, boolean defValue) {
        this.store = store;
        this.result = result;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are permitted only around this lookup, and the previous thread policy is
        // restored in finally even if the lookup throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            result.set(store.getPreferences(appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }
}
