package com.apptimize;

/** The experiments were processed again: the trees match the new visual changes. */
class ExperimentHandler implements ItemListener {
    private final ViewTracker2 tracker;

    ExperimentHandler(ViewTracker2 tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onExperimentsChanged() {
        tracker.refreshAll();
    }
}
