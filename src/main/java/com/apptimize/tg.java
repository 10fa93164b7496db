package com.apptimize;

/**
 * Told after each attribute change: the visual changes are re-applied, since targeting may now differ.
 */
final class tg {
    private final ViewTracker2 viewTracker;

    tg(ViewTracker2 viewTracker) {
        this.viewTracker = viewTracker;
    }

    void b() {
        viewTracker.scheduleRefresh();
    }
}
