/*
 * Callback interface: onEnrolled receives a variant id, and onEvent receives an event name, its
 * EventType and its properties.
 */
package com.apptimize;

import java.util.Map;

/** Hears the enrollments and the tracked events of ExperimentManager. */
public interface TrackingListener {
    void onEnrolled(long variantId);

    void onEvent(String name, EventType type, Map<String, Object> properties);
}
