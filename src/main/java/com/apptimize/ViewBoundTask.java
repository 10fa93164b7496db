/*
 * Runnable that registers a view for the activity the activityMonitor currently reports. It gets
 * or creates the ViewNode for that activity, ref and view, then attaches listeners to that node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** A root view outside the activity's window (a dialog or popup) becomes a root. */
class ViewBoundTask implements Runnable {
    private final VisualChangeManager tracker;
    private final ViewRef ref;
    private final View view;

    ViewBoundTask(VisualChangeManager tracker, ViewRef ref, View view) {
        this.tracker = tracker;
        this.ref = ref;
        this.view = view;
    }

    @Override
    public void run() {
        Activity activity = tracker.activityMonitor.getActivity();
        // Nothing happens when no activity is current or when the manager does not track it.
        if (activity == null || !tracker.shouldTrack(activity)) {
            return;
        }
        ViewNode node = tracker.getOrCreateViewTracker(activity, ref, view);
        tracker.attachListeners(node, view);
    }
}
