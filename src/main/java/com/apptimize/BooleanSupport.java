/*
 * Holds the one shared converter set for view properties whose values are Boolean.
 */
package com.apptimize;

/** Value type of boolean view properties. */
class BooleanSupport {
    static final TypeConverters TYPE = new TypeConverters(Boolean.class);
}
