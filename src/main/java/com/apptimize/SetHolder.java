/*
 * Holds a fixed set of ids. Each visited SessionEvent sets currentForced by whether its timestamp
 * is in the set, and other events leave the flag unchanged. isForcing is true whenever the set is
 * not empty.
 */
package com.apptimize;

import java.util.Set;

/** The variant ids forced for this user; tells whether the visited variant is one of them. */
class SetHolder extends Listener {
    private final Set<Long> ids;
    private boolean currentForced;

    SetHolder(Set<Long> ids) {
        this.ids = ids;
    }

    boolean isForcing() {
        return !ids.isEmpty();
    }

    boolean isCurrentForced() {
        return currentForced;
    }

    @Override
    void visit(Event event) {
        if (event instanceof SessionEvent) {
            currentForced = ids.contains(((SessionEvent) event).getTimestampMillis());
        }
    }
}
