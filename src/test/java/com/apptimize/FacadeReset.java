/*
 * Tears down the static Apptimize facade under its lock. It first stops the experiment manager,
 * the ANR watchdog and the syncer's refresh while their references still exist. It then nulls
 * every core field and clears the processed listeners, so the next setup builds a fresh core
 * instead of keeping an old one.
 */
package com.apptimize;

/**
 * Test support: stops the running core and clears the facade, as if the app process had ended.
 */
final class FacadeReset {
    private FacadeReset() {
    }

    static void stop() {
        synchronized (Apptimize.lock) {
            if (Apptimize.runtime != null) {
                Apptimize.runtime.getExperimentManager().shutdown();
            }
            if (Apptimize.anrWatchdog != null) {
                Apptimize.anrWatchdog.onBackground();
            }
            if (Apptimize.syncer != null) {
                Apptimize.syncer.cancelRefresh();
            }
            Apptimize.runtime = null;
            Apptimize.apiGuard = null;
            Apptimize.sdk = null;
            Apptimize.metrics = null;
            Apptimize.syncer = null;
            Apptimize.activityTracker = null;
            Apptimize.anrWatchdog = null;
            Apptimize.broker = null;
            Apptimize.viewTracker = null;
            Apptimize.store = null;
            Apptimize.attributes = null;
            Apptimize.runListener = null;
            Apptimize.processedListeners.clear();
            Apptimize.runInBackground = false;
        }
    }
}
