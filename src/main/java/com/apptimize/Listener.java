/*
 * An abstract step with one visit method and a shared static enabled flag.
 */
package com.apptimize;

/** A step of an EventFilter: sees each visited item before the filter's source does. */
abstract class Listener {
    static boolean enabled;

    abstract void visit(Event event);
}
