/*
 * Defers an experiments refresh to the background pool each time onChanged is called, and the run
 * skips the refresh once the manager has shut down.
 */
package com.apptimize;

import java.util.Collections;

/**
 * Refreshes the experiments when the variant sets of PendingStore change. The sets change while Loader dispatches a
 * config, so the refresh runs afterwards, on the background pool.
 */
class PendingStoreListener implements Runnable {
    private final ExperimentManager manager;

    PendingStoreListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onChanged() {
        Threads.BACKGROUND.execute(this);
    }

    @Override
    public void run() {
        // The check happens when the task runs, not when it is queued, because shutdown can come
        // while the task waits in the pool.
        if (!manager.shutdown) {
            manager.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
        }
    }
}
