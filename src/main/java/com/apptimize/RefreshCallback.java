/*
 * When run, updates the manager's session state, but only if a user profile exists; without one
 * the run does nothing.
 */
package com.apptimize;

/** After the first refresh: ties the stored config to this session. */
class RefreshCallback implements Runnable {
    private final ExperimentManager manager;

    RefreshCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.getUserProfile() != null) {
            manager.updateSessionState();
        }
    }
}
