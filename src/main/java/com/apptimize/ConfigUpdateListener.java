/*
 * Runs a RefreshTask with true over the VisualChangeManager it was given each time it is run, and
 * ignores the constructor's second argument.
 */
package com.apptimize;

/** The visual changes to show were replaced: every tree matches them again. */
class ConfigUpdateListener implements Runnable {
    private final VisualChangeManager tracker;

    ConfigUpdateListener(VisualChangeManager tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        new RefreshTask(tracker, true).run();
    }
}
