/*
 * Wraps one config node and returns it unchanged, typed as Object, from getPayload.
 */
package com.apptimize;

/** A group node of the config met by the main pass; the node itself is what the Tracker gets. */
class TrackedEvent {
    private final Event node;

    TrackedEvent(Event node) {
        this.node = node;
    }

    Object getPayload() {
        return node;
    }
}
