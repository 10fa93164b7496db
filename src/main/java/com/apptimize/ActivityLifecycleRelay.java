/*
 * Registers itself with the Application as soon as it is built, then sends each platform activity
 * callback to every listener it holds, in the order the listeners were added. Bundles are not
 * passed on. Listeners arrive through addListener or onSettings, and onActivity replays the
 * create, start and resume sequence for an activity that was already running, so late listeners
 * see it as if it had just started.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LifecycleListener of the app: hears the Application's activity callbacks and passes them to its listeners.
 */
class ActivityLifecycleRelay implements LifecycleListener, Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so a listener added while a callback loop runs does not disturb the loop;
     * that loop iterates over a snapshot and the new listener first hears the next event. Nothing
     * is ever removed, and a listener added twice hears every event twice.
     */
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();

    ActivityLifecycleRelay(Application application) {
        // Events flow from the moment the object is built, and a listener added later misses the
        // events that came before it.
        application.registerActivityLifecycleCallbacks(this);
    }

    // a listener of the settings (hook) phase hears the same callbacks
    @Override
    public void onSettings(SettingsUpdate settingsUpdate) {
        // The settings update is itself a lifecycle listener and joins the same list.
        listeners.add(settingsUpdate);
    }

    @Override
    public void addListener(ActivityLifecycleListener lifecycleListener) {
        listeners.add(lifecycleListener);
    }

    // an activity that was already running when the library started: replay its start
    @Override
    public void onActivity(Activity activity) {
        // The Bundle is null here, which no listener can notice because the relay drops Bundles
        // anyway.
        onActivityCreated(activity, null);
        onActivityStarted(activity);
        onActivityResumed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is dropped, because the listener contract has no Bundle argument.
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
