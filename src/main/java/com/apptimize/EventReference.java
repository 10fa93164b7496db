/*
 * Remembers the last SessionEvent visited; other node types leave it unchanged, so it is null
 * until the first variant.
 */
package com.apptimize;

/** Holds the variant whose entries are being visited. */
class EventReference extends Listener {
    private SessionEvent current;

    SessionEvent get() {
        return current;
    }

    @Override
    void visit(Event event) {
        if (event instanceof SessionEvent) {
            current = (SessionEvent) event;
        }
    }
}
