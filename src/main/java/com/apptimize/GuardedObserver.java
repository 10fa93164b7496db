/*
 * Wraps another ActivityObserver and forwards each of its three callbacks only when
 * settings.getEnabled() returns false. The check runs on every call, so a change takes effect at
 * the next event, and events dropped meanwhile are not replayed.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes lifecycle events on to an observer while the library is not switched off.
 */
class GuardedObserver implements ActivityObserver {
    private final ConfigCache settings;
    private final ActivityObserver observer;

    GuardedObserver(ConfigCache settings, ActivityObserver observer) {
        this.settings = settings;
        this.observer = observer;
    }

    @Override
    public void onForeground(Activity activity) {
        if (!settings.getEnabled()) {
            observer.onForeground(activity);
        }
    }

    @Override
    public void onBackground() {
        if (!settings.getEnabled()) {
            observer.onBackground();
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (!settings.getEnabled()) {
            observer.onResume(activity);
        }
    }
}
