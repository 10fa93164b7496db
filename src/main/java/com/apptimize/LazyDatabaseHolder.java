package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDatabaseHolder implements ServiceHolder {
    final DatabaseType dbType;
    final ThreadPoolExecutor executor;
    final Context context;

    private ScreenSource source;

    LazyDatabaseHolder(Context context, DatabaseType dbType, ThreadPoolExecutor executor) {
        this.context = context;
        this.dbType = dbType;
        this.executor = executor;
    }

    @Override
    public ScreenSource getService() {
        if (source == null) {
            source = new ScreenSource(context, dbType, executor);
        }
        return source;
    }
}
