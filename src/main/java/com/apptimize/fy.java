package com.apptimize;

import android.content.Context;

import java.io.File;

/**
 * The directory of the cached config flags.
 */
final class fy {
    private fy() {
    }

    static File a(Context context) {
        return FlagStorage.cacheDir(context);
    }
}
