/*
 * Kinds of tracked event, each with a lower-case key and a metric-name prefix.
 */
package com.apptimize;

import java.util.Locale;

public enum EventType {
    CUSTOM, INTERNAL, SYSTEM, VIEW, INTERACTION;

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    // custom events share the metric names that recordEvent uses; the other kinds are kept apart by a prefix
    public String getV3Prefix() {
        // For example VIEW gives "view." and CUSTOM gives no prefix.
        return this == CUSTOM ? "" : getKey() + ".";
    }
}
