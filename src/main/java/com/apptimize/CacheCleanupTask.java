/*
 * Deletes every file in the cache directory whose name is not the file name that ContextHelper
 * derives for one of the needed URIs, so only files for URIs still in use remain.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask implements Runnable {
    final ContextHelper helper;
    final Set neededUris;

    CacheCleanupTask(ContextHelper helper, Set neededUris) {
        this.helper = helper;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // Names are gathered first so that each directory entry is checked with a constant-time
        // set lookup.
        Set<String> fileNames = new HashSet<String>();
        for (URI uri : (Set<URI>) neededUris) {
            fileNames.add(helper.fileNameFor(uri));
            if (LoopFlags.singleIteration != 0) {
                break;
            }
        }
        // Deleting files writes to disk, so writes are permitted for this block and the earlier
        // thread policy is restored afterward.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File[] files = ContextHelper.getDirectory(helper.cacheRoot).listFiles();
            for (File f : files) {
                if (!fileNames.contains(f.getName()))
                    f.delete();
                if (LoopFlags.singleIteration != 0) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }
}
