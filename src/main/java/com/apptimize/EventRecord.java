/*
 * Holds an event's name, kind, property map and timestamp in final fields; EventTracker turns it
 * back into upload JSON when collecting pending events.
 */
package com.apptimize;

import java.util.Map;

/** A tracked event kept for upload. */
public class EventRecord {
    private final String name;
    private final EventType type;
    private final Map<String, Object> properties;
    private final long timestamp;

    /**
     * The properties map is stored as passed, so later changes to it show in getProperties.
     */
    public EventRecord(String name, EventType type, Map<String, Object> properties, long timestamp) {
        this.name = name;
        this.type = type;
        this.properties = properties;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public EventType getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
