/*
 * Defers building the DatabaseHelper until getService is first called and then returns that same
 * instance, built from the context, database type and executor passed in.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDatabaseHolder implements ServiceHolder {
    final DatabaseType dbType;
    final ThreadPoolExecutor executor;
    final Context context;

    private DatabaseHelper source;

    LazyDatabaseHolder(Context context, DatabaseType dbType, ThreadPoolExecutor executor) {
        this.context = context;
        this.dbType = dbType;
        this.executor = executor;
    }

    @Override
    public DatabaseHelper getService() {
        if (source == null) {
            source = new DatabaseHelper(context, dbType, executor);
        }
        return source;
    }
}
