/*
 * Holds one static int, which starts at zero like every static int.
 */
package com.apptimize;

/** Opaque flow flag; 0 keeps loops running over every element. */
class LoopFlags {
    static int singleIteration;
}
