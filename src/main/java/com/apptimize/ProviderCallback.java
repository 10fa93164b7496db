/*
 * Each onStarted raises the manager's pending count by one and each onFinished lowers it by one,
 * so the calls must come in pairs.
 */
package com.apptimize;

/** Counts the running work of a CallbackProvider; when none is left, Loader may retry its pending config. */
public class ProviderCallback {
    private final ExperimentManager manager;

    ProviderCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    public void onStarted() {
        manager.adjustPendingCount(1);
    }

    public void onFinished() {
        manager.adjustPendingCount(-1);
    }
}
