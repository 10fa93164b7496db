/*
 * Relays activity lifecycle callbacks to an ActivityMonitor. Only start and stop are passed on;
 * the other five callbacks are ignored.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements ActivityLifecycleListener {
    /**
     * The monitor that receives the start and stop calls, fixed at construction.
     */
    final ActivityMonitor owner;

    LifecycleForwarder(ActivityMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        owner.handleActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        owner.handleActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
