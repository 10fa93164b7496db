package com.apptimize;

import java.io.File;

/**
 * Makes sure a storage directory exists.
 */
final class k0 {
    private k0() {
    }

    static void a(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log2.logWarning(Apptimize.logTag, "cannot create " + dir);
        }
    }
}
