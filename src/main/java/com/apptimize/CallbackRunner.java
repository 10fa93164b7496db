package com.apptimize;

/**
 * Runs every task held by the refresher's owner.
 */
class CallbackRunner implements Runnable {
    final CacheRefresher refresher;

    CallbackRunner(CacheRefresher refresher) {
        this.refresher = refresher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        for (ConfigCallback task : refresher.loader.callbacks) {
            task.onRemoteUpdate();
        }
    }
}
