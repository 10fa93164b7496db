/*
 * A HashMap pre-filled with exactly one key/value pair.
 */
package com.apptimize;

import java.util.HashMap;

// A map of one attribute (a null value removes the attribute when merged)
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager manager, String key, Object value) {
        // A null value is stored as is, since HashMap accepts null values.
        put(key, value);
    }
}
