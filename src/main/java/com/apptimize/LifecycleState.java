/*
 * Declaration order sets the ordinal values, so reordering would change any ordinal-based
 * comparison.
 */
package com.apptimize;

enum LifecycleState {
    NOT_STARTED,
    RUNNING,
    PAUSING,
    BACKGROUND
}
