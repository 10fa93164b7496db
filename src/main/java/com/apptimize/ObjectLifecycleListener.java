/*
 * Callbacks for the stages of a tracked view-owning object, from activity binding and view binding
 * to removal, ignoring and destruction.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Lifecycle of a tracked object that owns a view (a fragment-like object). */
interface ObjectLifecycleListener {
    void onActivityBound(Object object, Activity activity);

    void onObjectRemoved(Object object);

    void onViewBound(Object object, View view);

    void onObjectIgnored(Object object);

    void onObjectDestroyed(Object object);
}
