/*
 * Applies a finished style update on its own terms. If the session clock accepts the task's style
 * version, the task's styles replace the registry's preview and the config updater reapplies the
 * changes.
 */
package com.apptimize;

import java.util.List;

/** On the main thread, once its drawables are loaded: the editor's preview becomes the shown preview, unless a newer one came. */
class StyleCallback implements Runnable {
    private final StyleUpdateTask task;

    StyleCallback(StyleUpdateTask task) {
        this.task = task;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        VisualChangeManager tracker = task.tracker;
        if (tracker.sessionClock.apply(task.styleVersion)) {
            // The unchecked cast relies on task.styles holding BuildInfo entries.
            tracker.viewBinder.getRegistry().setPreview((List<BuildInfo>) task.styles);
            tracker.configUpdater.update();
        }
    }
}
