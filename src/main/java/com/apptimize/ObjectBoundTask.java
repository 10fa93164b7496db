/*
 * Runs when a view-owning object receives its view. Unless the tracker has marked the object's
 * activity with FALSE, it gets or creates the object's ViewNode and then attaches the tracker's
 * listeners to that node and view.
 */
package com.apptimize;

import android.view.View;

/** A view-owning object got its view: the view becomes a root, unless the object's activity is not tracked. */
class ObjectBoundTask implements Runnable {
    private final VisualChangeManager tracker;
    private final Object object;
    private final View view;
    private final Integer hierarchyVersion;

    ObjectBoundTask(VisualChangeManager tracker, Object object, View view, Integer hierarchyVersion) {
        this.tracker = tracker;
        this.object = object;
        this.view = view;
        this.hierarchyVersion = hierarchyVersion;
    }

    @Override
    public void run() {
        // Only an explicit FALSE stops the work; an object with no entry, or with TRUE, goes on.
        if (Boolean.FALSE.equals(tracker.objectActivities.get(object))) {
            return;
        }
        // The node must exist before listeners are attached to it.
        ViewNode node = tracker.getOrCreateObjectTracker(object, view, hierarchyVersion);
        tracker.attachListeners(node, view);
    }
}
