/*
 * Holds one static boolean that starts false, the default for a Java field.
 */
package com.apptimize;

/** Opaque flow flag of DebugLogger; false keeps loops running over every element. */
class LogFlags {
    static boolean flag;
}
