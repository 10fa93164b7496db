/*
 * A package-wide static int with no lock of its own.
 */
package com.apptimize;

/** Opaque flow flag; 0 keeps loops running over every element. */
class FlowControl {
    static int stopFlag;
}
