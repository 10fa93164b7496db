/*
 * An unsynchronized list of payloads in arrival order; getEvents hands out the live list, not a
 * copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Collects the payloads of the tracked events of the enabled variants. */
class EventSink {
    private final List<Object> events = new ArrayList<>();

    static EventSink create() {
        return new EventSink();
    }

    void accept(Object payload) {
        events.add(payload);
    }

    List<Object> getEvents() {
        return events;
    }
}
