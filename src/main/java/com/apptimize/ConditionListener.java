/*
 * Callback with two notices: the conditions changed, or an activity started.
 */
package com.apptimize;

import android.app.Activity;

/** Told when the conditions of a SyncPredicate change. */
public interface ConditionListener {
    void onConditionsChanged();

    void onActivityStarted(Activity activity);
}
