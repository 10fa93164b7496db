/*
 * A static boolean field, which is false until it is assigned.
 */
package com.apptimize;

/** Opaque flow flag; false keeps loops running over every element. */
class RuntimeFlags {
    static boolean singlePass;
}
