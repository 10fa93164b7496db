/*
 * Passed to FetchManager.fetch, which hands it to the shared FetchCallback.
 */
package com.apptimize;

/** What a failed fetch of a batch does: WARN logs it and counts it as done, WAIT leaves the batch unfinished. */
enum FailurePolicy {
    WARN, WAIT
}
