/*
 * Passes Loader's config callbacks on to ExperimentManager: an applied snapshot goes on with the
 * flag false, and a remote update sets off both listener notifications.
 */
package com.apptimize;

/** Brings each config that Loader applies into ExperimentManager. */
class ControllerListener implements ConfigCallback {
    private final ExperimentManager manager;

    ControllerListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onApplied(ExperimentStateSnapshot variants) {
        manager.handleNewExperiments(false, variants);
    }

    @Override
    public void onRemoteUpdate() {
        // Item listeners are told before processed listeners.
        manager.notifyItemListeners();
        manager.notifyProcessedListeners();
    }
}
