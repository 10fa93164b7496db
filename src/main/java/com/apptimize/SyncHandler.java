/*
 * Takes editor messages and moves all of the work onto the tracker's dispatcher. Query, select,
 * highlight and capture are forwarded unchanged. Apply turns the message into a variants update
 * for the current activity. Clear drops the preview and reapplies the config. refresh is the only
 * command that runs directly on the calling thread.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** The dashboard editor's commands, carried out on the main thread by the view tracker. */
class SyncHandler implements MessageHandler {
    private final VisualChangeManager tracker;

    SyncHandler(VisualChangeManager tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void refresh() {
        tracker.refreshAll();
    }

    @Override
    public void onQuery(JSONObject message) {
        forward(message);
    }

    @Override
    public void onSelect(JSONObject message) {
        forward(message);
    }

    @Override
    public void onHighlight(JSONObject message) {
        forward(message);
    }

    @Override
    public void onCapture(JSONObject message) {
        forward(message);
    }

    /** A preview of visual changes to show on this device. */
    @Override
    public void onApply(final JSONObject message) {
        tracker.dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the task runs, not when it is posted, and with no
                // current activity the message is dropped.
                Activity activity = tracker.activityMonitor.getActivity();
                if (activity != null) {
                    tracker.handleVariantsUpdate(activity, message);
                }
            }
        });
    }

    /** The preview ends: only the config's changes stay. */
    @Override
    public void onClear(JSONObject message) {
        tracker.dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The order matters: the preview must be null before update runs.
                tracker.viewBinder.getRegistry().setPreview(null);
                tracker.configUpdater.update();
            }
        });
    }

    private void forward(final JSONObject message) {
        tracker.dispatcher.post(new Runnable() {
            @Override
            public void run() {
                tracker.forwardMessage(message);
            }
        });
    }
}
