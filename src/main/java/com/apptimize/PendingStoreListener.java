package com.apptimize;

import java.util.Collections;

/** Refreshes the experiments when the variant sets of PendingStore change. */
class PendingStoreListener {
    private final ExperimentManager manager;

    PendingStoreListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onChanged() {
        ExperimentManager.access$1300(manager, Collections.emptyMap(), Collections.emptyMap());
    }
}
