/*
 * Creates a directory and its parents when they are missing, and only logs a warning when that
 * fails.
 */
package com.apptimize;

import java.io.File;

/**
 * Makes sure a storage directory exists.
 */
final class Directories {
    private Directories() {
    }

    static void ensureExists(File dir) {
        // mkdirs runs only when the path is not already a directory; a plain file at that path
        // makes it fail, and the method then logs.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.logWarning(Apptimize.logTag, "cannot create " + dir);
        }
    }
}
