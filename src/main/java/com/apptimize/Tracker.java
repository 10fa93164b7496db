/*
 * Keeps a copy of the latest tracked event list and the config version under the object's lock,
 * and reports both as strings.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the running config asks to track, offered to targeting as the device's tracking info. */
public class Tracker {
    private List<Object> events = new ArrayList<>();
    private int configVersion = -1;

    synchronized void track(List<Object> events) {
        // The list is copied, so later changes to the caller's list don't show here.
        this.events = new ArrayList<>(events);
    }

    synchronized void setConfigVersion(int version) {
        this.configVersion = version;
    }

    // string values only: targeting reads this map as named URL templates
    synchronized Map<String, Object> getInfo() {
        Map<String, Object> info = new HashMap<>();
        // Example: with no version ever set and three events, the map holds configVersion -1 and
        // trackedEvents 3.
        info.put("configVersion", String.valueOf(configVersion));
        info.put("trackedEvents", String.valueOf(events.size()));
        return info;
    }
}
