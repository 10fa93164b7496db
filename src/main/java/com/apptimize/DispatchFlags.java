/*
 * One static flag for the whole process, false until set.
 */
package com.apptimize;

/** Opaque flow flag of the message dispatch; false keeps each case on its own. */
class DispatchFlags {
    static boolean continueDispatch;
}
