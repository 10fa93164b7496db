/*
 * Runs as a Runnable holding one ViewTracker and one view. Each run reads the matches in the
 * tracker's snapshot, resolves every change key to a ViewProperty through the tracker's
 * viewDescriber, and replaces the tracker's whole override map before calling resetOverrides.
 */
package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** After a view's matches changed: its overrides become the changes that match it, and are applied. */
class UpdateTask implements Runnable {
    private final ViewTracker tracker;
    private final View view;

    UpdateTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        // The overrides are built in a local map first, so the tracker's overrides are swapped in
        // one step after every lookup has finished. When two matches set the same property, the
        // later one in match order wins.
        Map<ViewProperty<?, ?, ?>, Object> overrides = new HashMap<ViewProperty<?, ?, ?>, Object>();
        for (SelectorMatch match : tracker.snapshot.getMatches()) {
            for (Map.Entry<String, Object> change : match.getChange().getChanges().entrySet()) {
                ViewProperty<?, ?, ?> property = tracker.viewDescriber.find(view, change.getKey());
                // Keys that this view type does not support are logged and skipped rather than
                // failing the whole update.
                if (property == null) {
                    Logger.logWarning(ViewTracker.TAG, "no property " + change.getKey() + " on " + view.getClass().getName());
                } else {
                    overrides.put(property, change.getValue());
                }
            }
        }
        tracker.overrides.clear();
        tracker.overrides.putAll(overrides);
        tracker.resetOverrides();
    }
}
