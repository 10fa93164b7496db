package com.apptimize;

import android.app.Activity;

/** With method hooks, bindings follow setter calls; a resumed activity only needs its matches refreshed. */
class HookLifecycleHandler extends LifecycleForwarder {
    private final ViewTracker2 tracker;

    HookLifecycleHandler(ViewTracker2 tracker, Object unused) {
        super(tracker.activityMonitor);
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.scheduleRefresh();
    }
}
