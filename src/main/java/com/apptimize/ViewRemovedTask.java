/*
 * Removes the root's tracker from the view tracker map, then refreshes the activity monitor so
 * that it sees the change.
 */
package com.apptimize;

/** A root view went away: its tracker is dropped. */
class ViewRemovedTask implements Runnable {
    private final VisualChangeManager tracker;
    private final ViewRef ref;

    ViewRemovedTask(VisualChangeManager tracker, ViewRef ref) {
        this.tracker = tracker;
        this.ref = ref;
    }

    @Override
    public void run() {
        tracker.viewTrackers.remove(ref);
        tracker.refreshMonitor();
    }
}
