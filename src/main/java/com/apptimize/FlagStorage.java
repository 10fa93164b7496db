/*
 * Both load methods run FlagFileReader synchronously on the calling thread, with disk writes
 * allowed by StrictMode, and return the entry it stored or null. The files sit in a cache
 * subdirectory named after this class.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Flag files: each is read once (its date and text), then deleted.
 */
class FlagStorage {
    static final String tag = FlagStorage.class.getSimpleName();

    static File cacheDir(Context context) {
        return new File(context.getCacheDir(), tag);
    }

    static File cacheFile(Context context, String name) {
        File dir = cacheDir(context);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Reads and deletes the flag file, or returns null if there is none.
     */
    static CacheEntry loadEntry(Context context, ApptimizeContext sdk, String name) {
        // The sdk argument is not used by either loader.
        return load(context, name, false);
    }

    /**
     * Like loadEntry, then creates the file again so that its date marks this start.
     */
    static CacheEntry loadLocalEntry(Context context, ApptimizeContext sdk, String name) {
        return load(context, name, true);
    }

    private static CacheEntry load(Context context, String name, boolean reset) {
        AtomicReference<CacheEntry> entry = new AtomicReference<CacheEntry>();
        // allowThreadDiskWrites returns the old policy, which finally restores even if the reader
        // throws, so the exemption covers only this read.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            new FlagFileReader(context, name, entry, reset).run();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        return entry.get();
    }
}
