/*
 * A config-tree node: accepts a visitor and exposes its child nodes.
 */
package com.apptimize;

import java.util.List;

// A node of the config tree that a visitor can walk
public interface Event {
    boolean accept(EventSource source);

    List<Event> getEntryList();
}
