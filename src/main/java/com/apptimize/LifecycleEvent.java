/*
 * An Event that holds a list of child events. accept passes this node to the source's visit and
 * returns that result, and getEntryList returns the stored list as it was given.
 */
package com.apptimize;

import java.util.List;

// A group node of the config tree; its children are walked by the visitor
public class LifecycleEvent implements Event {
    private final List<Event> entries;

    LifecycleEvent(List<Event> entries) {
        this.entries = entries;
    }

    @Override
    public boolean accept(EventSource source) {
        return source.visit(this);
    }

    @Override
    public List<Event> getEntryList() {
        return entries;
    }
}
