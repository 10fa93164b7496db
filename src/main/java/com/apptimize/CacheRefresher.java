package com.apptimize;

/**
 * Schedules a CallbackRunner for the loader.
 */
class CacheRefresher implements Runnable {
    final Loader loader;

    CacheRefresher(Loader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Scheduler.execute(Loader.TAG, new CallbackRunner(this));
    }
}
