/*
 * Immutable pair of a trigger type string and its payload string, both stored as given and
 * possibly null.
 */
package com.apptimize;

/** An event that a matched change records when its view opens or closes. */
class Trigger {
    private final String type;
    private final String payload;

    Trigger(String type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    String getType() {
        return type;
    }

    String getPayload() {
        return payload;
    }
}
