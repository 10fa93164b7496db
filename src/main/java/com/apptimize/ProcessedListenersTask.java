/*
 * Calls onExperimentsProcessed on every listener in the manager's processedListeners, in iteration
 * order, on whichever thread runs the task.
 */
package com.apptimize;

class ProcessedListenersTask implements Runnable {
    private final ExperimentManager manager;

    ProcessedListenersTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
