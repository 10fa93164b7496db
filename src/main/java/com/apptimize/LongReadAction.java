/*
 * Reads one long from the preferences that PreferenceStore returns for the context, falling back
 * to defValue when the key is absent. It is a Runnable, so the caller gets the value from the
 * shared AtomicReference once run() has finished.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongReadAction implements Runnable {
    final AtomicReference result;
    final String key;
    final PreferenceStore store;
    final Context appContext;
    final long defValue;

    LongReadAction(PreferenceStore store, AtomicReference result, Context appContext, String key, long defValue) {
        this.store = store;
        this.result = result;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskReads returns the policy it replaced. The finally block puts that policy
        // back even when getLong throws, for example a ClassCastException when the key holds
        // another type.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            result.set(store.getPreferences(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }
}
