/*
 * Each run first expires a stale server state so attemptSync sees the result of that expiry. The
 * latch is released only when attemptSync returns true, so a failed fetch keeps waiters blocked
 * until a later run succeeds.
 */
package com.apptimize;

/** The periodic config refresh: drops a stale server state, fetches, and releases the first-config latch. */
class ConfigRefreshRunnable implements Runnable {
    final ConfigSyncer syncer;
    final ApptimizeContext context;

    ConfigRefreshRunnable(ConfigSyncer syncer, ApptimizeContext context) {
        this.syncer = syncer;
        this.context = context;
    }

    @Override
    public void run() {
        // the primary process fetches for all of the app's processes
        if (!context.getProcess().isPrimary()) {
            return;
        }
        syncer.expireIfStale();
        if (syncer.attemptSync()) {
            syncer.releaseLatch();
        }
    }
}
