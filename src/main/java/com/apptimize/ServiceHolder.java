/*
 * Gives access to one DatabaseHelper through getService.
 */
package com.apptimize;

/**
 * Holds one of the library's SQLite stores.
 */
public interface ServiceHolder {
    DatabaseHelper getService();
}
