package com.apptimize;

/**
 * An activity listener registered for the hook phase; it hears the same callbacks as the other listeners.
 */
interface SettingsUpdate extends ActivityLifecycleListener {
}
