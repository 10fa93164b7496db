package com.apptimize;

/**
 * Passes a variant and its first-run flag on to the owning {@code g1}.
 */
class VariantApplier implements Runnable {
   final g1 manager;
   final oe variant;
   final boolean firstRun;

    VariantApplier(final g1 manager_, final oe variant_, final boolean firstRun_) {
        manager = manager_;
        variant = variant_;
        firstRun = firstRun_;
    }

    @Override
    public void run() {
        g1.access$1400(manager, variant, firstRun);
    }
}
