/*
 * Callback contract for receiving settings updates and activities, and for registering
 * ActivityLifecycleListeners.
 */
package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {
    void onSettings(SettingsUpdate settingsUpdate);
    void onActivity(Activity activity);
    void addListener(ActivityLifecycleListener lifecycleListener);
}
