/*
 * Receives the app's move to the foreground, its move to the background, and the resume of an
 * activity. Observers are added to ActivityTracker, as Apptimize.BackgroundSaver and
 * ForegroundPredicate are.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears the app come to the foreground, go to the background, and its first activity resume.
 */
interface ActivityObserver {
    void onForeground(Activity activity);

    void onBackground();

    void onResume(Activity activity);
}
