/*
 * Forwards each attribute change to the VisualChangeManager as a scheduled refresh, not an
 * immediate one.
 */
package com.apptimize;

/**
 * Told after each attribute change: the visual changes are re-applied, since targeting may now differ.
 */
final class AttributeChangeNotifier {
    private final VisualChangeManager viewTracker;

    AttributeChangeNotifier(VisualChangeManager viewTracker) {
        this.viewTracker = viewTracker;
    }

    void onAttributesChanged() {
        viewTracker.scheduleRefresh();
    }
}
