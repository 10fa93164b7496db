/*
 * Declares one callback for each activity lifecycle event, without the Bundle arguments.
 * ActivityLifecycleRelay passes each event on to implementations such as ActivityCallbacks and the
 * settings-phase listener.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
