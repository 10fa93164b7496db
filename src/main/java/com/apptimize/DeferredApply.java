/*
 * Captures a config update together with its version, record, snapshot, forced ids and context,
 * and when run stores and applies it under the Loader's monitor. The version check and the apply
 * sit in one synchronized block, so another run on the same Loader cannot come between them.
 */
package com.apptimize;

import java.util.Set;

/** Stores a config and applies it, unless a newer one came in meanwhile. */
class DeferredApply implements Runnable {
    private final Loader loader;
    private final int version;
    private final UserProfile meta;
    private final ConfigUpdate update;
    private final ExperimentStateSnapshot state;
    private final Set<Long> forcedIds;
    private final EvaluationContext context;

    DeferredApply(Loader loader, int version, UserProfile meta, ConfigUpdate update, ExperimentStateSnapshot state, Set<Long> forcedIds, EvaluationContext context) {
        this.loader = loader;
        this.version = version;
        this.meta = meta;
        this.update = update;
        this.state = state;
        this.forcedIds = forcedIds;
        this.context = context;
    }

    @Override
    public void run() {
        synchronized (loader) {
            UserProfile active = loader.getActiveEvent();
            // Only a strictly newer active version causes a skip: with active version 5, a run for
            // version 4 returns while one for version 5 stores and applies. With no active record
            // it always applies.
            if (active != null && active.getUpdate().getVersion() > version) {
                return;
            }
            // The record is stored first, and only then is applyIfNewer called.
            loader.activeStore.setRecord(meta);
            loader.applyIfNewer(update, state, meta, forcedIds, context);
        }
    }
}
