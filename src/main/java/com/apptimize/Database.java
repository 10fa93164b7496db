package com.apptimize;

/**
 * The store that DatabaseWarmer pre-opens.
 */
class Database {
    final ScreenSource owner;

    Database(ScreenSource owner) {
        this.owner = owner;
    }
}
