/*
 * A single static int, shared package-wide; zero until something assigns it.
 */
package com.apptimize;

/** Opaque flow flag of the view registry; 0 keeps the normal flow. */
class ViewFlags {
    static int flag;
}
