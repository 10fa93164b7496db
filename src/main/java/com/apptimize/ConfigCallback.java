/*
 * Two notices: a local apply with the resulting variant state, or an update from another process.
 */
package com.apptimize;

/** Told by Loader that a config was applied, here or in another process. */
interface ConfigCallback {
    void onApplied(ExperimentStateSnapshot variants);

    void onRemoteUpdate();
}
