package com.apptimize;

/**
 * Passes a variant and its first-run flag on to the owning {@code ExperimentManager}.
 */
class VariantApplier implements Runnable {
   final ExperimentManager manager;
   final SessionEvent variant;
   final boolean firstRun;

    VariantApplier(final ExperimentManager manager_, final SessionEvent variant_, final boolean firstRun_) {
        manager = manager_;
        variant = variant_;
        firstRun = firstRun_;
    }

    @Override
    public void run() {
        manager.notifyRunListener(variant, firstRun);
    }
}
