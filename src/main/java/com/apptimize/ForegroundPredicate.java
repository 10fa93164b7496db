/*
 * allows() reads the static Apptimize.runInBackground flag and the monitor on every call, so its
 * answer follows the current app state.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Allows the shorter refresh interval unless the app is in the background while the run-in-background mode is off;
 * tells the syncer when that changes.
 */
class ForegroundPredicate implements SyncPredicate, ActivityObserver {
    private final AppStateMonitor monitor;
    /**
     * volatile because setListener and the lifecycle callbacks may run on different threads; until
     * a listener is set, events are dropped.
     */
    private volatile ConditionListener listener;

    ForegroundPredicate(AppStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void setListener(ConditionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean allows() {
        return Apptimize.runInBackground || !monitor.isBackgrounded();
    }

    @Override
    public void onForeground(Activity activity) {
        if (listener != null) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onBackground() {
        if (listener != null) {
            listener.onConditionsChanged();
        }
    }

    /**
     * Does nothing on resume; only foreground and background events reach the listener.
     */
    @Override
    public void onResume(Activity activity) {
    }
}
