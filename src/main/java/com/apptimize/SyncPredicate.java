/*
 * Pairs a polled check, allows, with a slot for a listener.
 */
package com.apptimize;

/** A condition under which the config may be refreshed at the allowed (shorter) interval. */
public interface SyncPredicate {
    void setListener(ConditionListener listener);

    boolean allows();
}
