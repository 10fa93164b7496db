/*
 * Passes one state snapshot, fixed when the task is built, to every ConfigCallback in
 * loader.callbacks in iteration order, on the thread that runs the task.
 */
package com.apptimize;

/** Hands the variant state of a newly applied config to the ConfigCallbacks. */
class ReportTask implements Runnable {
    private final Loader loader;
    private final ExperimentStateSnapshot state;

    ReportTask(Loader loader, ExperimentStateSnapshot state) {
        this.loader = loader;
        this.state = state;
    }

    @Override
    public void run() {
        for (ConfigCallback callback : loader.callbacks) {
            callback.onApplied(state);
        }
    }
}
