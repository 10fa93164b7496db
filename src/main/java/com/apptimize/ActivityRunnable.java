/*
 * Defers a start notification: running it passes the captured activity to the monitor's
 * handleActivityStarted on whichever thread runs it.
 */
package com.apptimize;

import android.app.Activity;

/*package*/class ActivityRunnable implements Runnable {
    final ActivityMonitor monitor;
    final Activity activity;

    ActivityRunnable(ActivityMonitor monitor, Activity activity) {
        this.monitor = monitor;
        this.activity = activity;
    }

    @Override
    public void run() {
        monitor.handleActivityStarted(activity);
    }
}
