/*
 * Joins two event handlers into one that acts the same way on session events, variables and
 * tracked events.
 */
package com.apptimize;

/** Runs the second handler only when the first lets the item through. */
class ChainHandler extends EventHandler {
    private final EventHandler first;
    private final EventHandler second;

    ChainHandler(EventHandler first, EventHandler second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean handleEvent(SessionEvent event) {
        // The && short-circuits: when first returns false, second is never called and the item
        // stops here.
        return first.handleEvent(event) && second.handleEvent(event);
    }

    @Override
    public boolean handleVariable(StringFormatter variable) {
        return first.handleVariable(variable) && second.handleVariable(variable);
    }

    @Override
    public boolean onEvent(TrackedEvent event) {
        return first.onEvent(event) && second.onEvent(event);
    }
}
