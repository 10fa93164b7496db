/*
 * Wraps the list of BuildInfo payloads for one group, stored as given.
 */
package com.apptimize;

import java.util.List;

// A group of payloads of a list value
public class ValueGroup {
    final List<BuildInfo> values;

    ValueGroup(List<BuildInfo> values) {
        this.values = values;
    }
}
