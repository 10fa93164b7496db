/*
 * Four visibility states; as enum constants, NONE has ordinal zero.
 */
package com.apptimize;

enum VisibilityState {
    NONE,
    FOREGROUND,
    BACKGROUND,
    RESUMED
}
