/*
 * Wraps one change and forwards its event name. toString renders the change list through
 * String.valueOf, so a null list prints as null.
 */
package com.apptimize;

/** A visual change whose selector ends on a node. */
class SelectorMatch {
    private final BuildInfo change;

    SelectorMatch(BuildInfo change) {
        this.change = change;
    }

    BuildInfo getChange() {
        return change;
    }

    /** The event recorded when the node is matched (null for none). */
    String getEvent() {
        return change.getEvent();
    }

    @Override
    public String toString() {
        return String.valueOf(change.getChanges());
    }
}
