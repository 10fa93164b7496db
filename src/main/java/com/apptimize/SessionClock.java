/*
 * Issues rising integer stamps and keeps the highest one applied. apply rejects null and any stamp
 * below the last applied one, but accepts an equal stamp, so with 3 applied it accepts 3 and 4 and
 * rejects 2.
 */
package com.apptimize;

/** Stamps each request for a hierarchy change, so that only the newest one is applied. */
class SessionClock {
    private int issued;
    private int applied;

    static SessionClock start() {
        return new SessionClock();
    }

    /** A new stamp, later than every stamp given before. */
    synchronized Integer nextVersion() {
        return ++issued;
    }

    /** True (and recorded) when no later stamp has been applied yet. */
    synchronized boolean apply(Integer version) {
        if (version == null || version < applied) {
            return false;
        }
        applied = version;
        return true;
    }
}
