package com.apptimize;

/**
 * Opens the writable database with the warming flag set.
 */
class DatabaseWarmer implements Runnable {
    final Database database;

    DatabaseWarmer(Database database) {
        this.database = database;
    }

    @Override
    public void run() {
        database.owner.warming = true;
        database.owner.getWritableDatabase();
        database.owner.warming = false;
    }
}
