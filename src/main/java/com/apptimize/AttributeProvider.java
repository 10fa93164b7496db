/*
 * Lookup of named attribute values, as one map or one by one.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeProvider {
    Map<String, Object> getAttributes();

    Object getAttribute(String name);

    boolean containsAttribute(String name);
}
