/*
 * Rebuilds the registry's match state from the config's change summaries followed by the editor
 * preview, stamped with a fresh session version. It then refreshes every tracked node, and
 * refreshes the monitor as well when forced.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Takes the visual changes of the current config (and the editor's preview) and matches every tree against them. */
class RefreshTask implements Runnable {
    private final VisualChangeManager tracker;
    private final boolean force;

    RefreshTask(VisualChangeManager tracker, boolean force) {
        this.tracker = tracker;
        this.force = force;
    }

    @Override
    public void run() {
        Registry registry = tracker.viewBinder.getRegistry();
        ConfigSnapshot config = tracker.experimentManager.getExperimentState();
        List<BuildInfo> changes = new ArrayList<BuildInfo>();
        // With no config yet, only the preview changes are used.
        if (config != null) {
            changes.addAll(config.getSummaries());
        }
        changes.addAll(registry.getPreview());
        // The new list replaces the whole state at once, so nodes never see a mix of old and new
        // changes.
        registry.setChanges(changes, tracker.sessionClock.nextVersion());
        for (ViewNode node : tracker.getAllTrackers()) {
            node.refresh();
        }
        if (force) {
            tracker.refreshMonitor();
        }
    }
}
