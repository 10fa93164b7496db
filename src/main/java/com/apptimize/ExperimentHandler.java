/*
 * Reacts to each experiment change by asking the visual change manager to refresh everything.
 */
package com.apptimize;

/** The experiments were processed again: the trees match the new visual changes. */
class ExperimentHandler implements ItemListener {
    private final VisualChangeManager tracker;

    ExperimentHandler(VisualChangeManager tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onExperimentsChanged() {
        tracker.refreshAll();
    }
}
