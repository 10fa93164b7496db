/*
 * Every hook defaults to true, so a subclass overrides only the events it wants to inspect or
 * stop.
 */
package com.apptimize;

/** Handles what a SinkPipeline visits; returning false stops the chain and skips a variant's entries. */
abstract class EventHandler {
    public boolean handleEvent(SessionEvent event) {
        return true;
    }

    public boolean handleVariable(StringFormatter variable) {
        return true;
    }

    public boolean onEvent(TrackedEvent event) {
        return true;
    }
}
