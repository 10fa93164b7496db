/*
 * Turns activity lifecycle events into ActivityTracker updates: a start, a resume, a pause and a
 * destroy each reach the tracker, while create and save-state are ignored. A stop edits the
 * tracker's shared startedActivities set under the tracker's own lock.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Feeds the app's activity callbacks to an ActivityTracker.
 */
class ActivityCallbacks implements ActivityLifecycleListener {
    final ActivityTracker tracker;

    ActivityCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityTracker.callTrackStarted(tracker, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.trackVisible(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.untrackVisible(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean lastStopped;
        synchronized (tracker) {
            // remove returns false for an activity that is not in the set, so a duplicate stop, or
            // a stop with no matching start, never counts as the last one. The emptiness check
            // sits in the same lock so that another thread's start cannot land between the two
            // checks.
            lastStopped = tracker.startedActivities.remove(activity) && tracker.startedActivities.isEmpty();
        }
        if (lastStopped) {
            // Runs outside the lock, and only when the set has just gone from one activity to
            // none.
            ActivityTracker.callScheduleBackgroundTimeout(tracker, tracker.isInvokedByStackTrace());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        tracker.untrackVisible(activity);
    }
}
