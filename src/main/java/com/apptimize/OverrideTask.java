/*
 * Writes a tracker's stored override value back onto a view property. The tracker's updating flag
 * is set during the write.
 */
package com.apptimize;

import android.view.View;

/** Re-applies one override after the app has set the property itself. */
class OverrideTask implements Runnable {
    private final ViewTracker tracker;
    private final ViewProperty<?, ?, ?> property;
    private final View view;

    OverrideTask(ViewTracker tracker, ViewProperty<?, ?, ?> property, View view) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // If the override was removed before this task ran, the view is left as the app set it.
        if (!tracker.overrides.containsKey(property)) {
            return;
        }
        // The previous flag value is restored rather than plain false, so a run inside an outer
        // update leaves that update's flag set.
        boolean wasUpdating = tracker.updating;
        tracker.updating = true;
        try {
            ((ViewProperty<View, Object, ?>) property).setValue(view, tracker.overrides.get(property));
        } finally {
            tracker.updating = wasUpdating;
        }
    }
}
