/*
 * Holds the DatabaseHelper it belongs to; DatabaseHelper.warm wraps itself in one.
 */
package com.apptimize;

/**
 * The store that DatabaseWarmer pre-opens.
 */
class Database {
    final DatabaseHelper owner;

    Database(DatabaseHelper owner) {
        this.owner = owner;
    }
}
