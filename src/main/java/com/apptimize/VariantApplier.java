package com.apptimize;

/**
 * Passes a variant and its first-run flag on to the owning {@code ExperimentManager}.
 */
class VariantApplier implements Runnable {
   final ExperimentManager manager;
   final SessionEvent variant;
   final boolean firstRun;

    VariantApplier(final ExperimentManager manager, final SessionEvent variant, final boolean firstRun) {
        this.manager = manager;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        manager.notifyRunListener(variant, firstRun);
    }
}
