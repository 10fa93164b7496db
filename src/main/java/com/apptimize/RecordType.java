/*
 * Record kinds whose key is the lower-case constant name, so NAMED_EVENT gives named_event.
 */
package com.apptimize;

import java.util.Locale;

public enum RecordType {
    PLAIN, NAMED, EVENT, NAMED_EVENT, ITEMS, TIMED, JSON;

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
