/*
 * Runnable run after a config fetch. It first lets the manager handle the same experiments again,
 * passing whether attributes changed and the state before the fetch, and only then runs the
 * caller's callback, so that callback sees the state after this step.
 */
package com.apptimize;

/** After a refresh: records the enrollments again when attributes changed, then runs the caller's callback. */
class ConfigFetchCallback implements Runnable {
    private final ExperimentManager manager;
    private final boolean attributesChanged;
    private final ExperimentStateSnapshot baseState;
    private final Runnable callback;

    ConfigFetchCallback(ExperimentManager manager, boolean attributesChanged, ExperimentStateSnapshot baseState, Runnable callback) {
        this.manager = manager;
        this.attributesChanged = attributesChanged;
        this.baseState = baseState;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.handleSameExperiments(attributesChanged, baseState);
        callback.run();
    }
}
