/*
 * Extends LifecycleForwarder, which is built on the VisualChangeManager's activity monitor, so a
 * started activity reaches both the monitor and the manager, and a destroyed activity has its
 * nodes removed before the manager hears of it.
 */
package com.apptimize;

import android.app.Activity;

/** Activity callbacks: the monitor follows the started activity, and the tracker binds or forgets it. */
class ActivityLifecycleHandler extends LifecycleForwarder {
    private final VisualChangeManager tracker;

    ActivityLifecycleHandler(VisualChangeManager tracker, Object unused) {
        super(tracker.activityMonitor);
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The forwarder runs first, so the monitor has already recorded the started activity when
        // the manager reacts to it.
        super.onActivityStarted(activity);
        tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The activity's nodes are dropped before the manager's own destroy handling runs.
        tracker.removeActivityNodes(activity);
        tracker.onActivityDestroyed(activity);
    }
}
