/*
 * Reads the activity the monitor last saw started and, if the manager wants to track it, makes
 * sure the activity has a ViewNode tree and attaches layout listeners from the window's decor view
 * down.
 */
package com.apptimize;

import android.app.Activity;

/** The started activity gets its tree of bindings and its layout listeners. */
class ActivityStartedTask implements Runnable {
    private final VisualChangeManager tracker;

    ActivityStartedTask(VisualChangeManager tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.activityMonitor.getActivity();
        // The activity is null when nothing has started or when the weak reference has been
        // cleared.
        if (activity == null || !tracker.shouldTrack(activity)) {
            return;
        }
        ViewNode node = tracker.getOrCreateActivityTracker(activity);
        // The decor view is the root of the window, so the listeners cover the whole hierarchy.
        tracker.attachListeners(node, activity.getWindow().getDecorView());
    }
}
