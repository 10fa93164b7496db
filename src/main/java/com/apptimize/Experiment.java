/*
 * Pairs an experiment id with an optional variant id; one is built per test when the device's
 * state is reported.
 */
package com.apptimize;

/**
 * One experiment of a dashboard configuration, with the variant the device is shown (null: none).
 */
class Experiment {
    private final long id;
    private final Long variantId;

    Experiment(long id, Long variantId) {
        this.id = id;
        this.variantId = variantId;
    }

    long getId() {
        return id;
    }

    Long getVariantId() {
        return variantId;
    }
}
