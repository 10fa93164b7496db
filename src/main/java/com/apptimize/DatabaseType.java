/*
 * Names the file of each store: PRIMARY is "sdk_primary.db" and SECONDARY is "sdk_secondary.db".
 */
package com.apptimize;

/**
 * The library's SQLite stores: the primary one and the secondary (temporary) one.
 */
public enum DatabaseType {
    PRIMARY,
    SECONDARY;

    String getFileName() {
        // Locale.US keeps the name fixed; under a Turkish locale, "PRIMARY" would lowercase with a
        // dotless i.
        return "sdk_" + name().toLowerCase(java.util.Locale.US) + ".db";
    }
}
