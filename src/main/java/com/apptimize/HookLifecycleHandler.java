/*
 * Reacts to activity lifecycle events only on resume, where it asks the VisualChangeManager for a
 * refresh; every other event is ignored.
 */
package com.apptimize;

import android.app.Activity;

/** With method hooks, bindings follow setter calls; a resumed activity only needs its matches refreshed. */
class HookLifecycleHandler implements ActivityLifecycleListener {
    private final VisualChangeManager tracker;

    HookLifecycleHandler(VisualChangeManager tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume, including a return from another activity, so matches are refreshed
        // each time the activity comes to the front.
        tracker.scheduleRefresh();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
