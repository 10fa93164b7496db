/*
 * Starts at the default state and can return to it. update swaps the current state under the lock,
 * then, outside the lock, has every registered syncer recompute its delay so each one reads the
 * new state. CopyOnWriteArrayList lets register run while an update is iterating.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the current ServerState; the registered syncers re-pick their interval when it changes. */
public class ServerStateHolder {
    private final ServerState defaultState;
    private ServerState current;
    private final List<ConfigSyncer> syncers = new CopyOnWriteArrayList<ConfigSyncer>();

    public ServerStateHolder(ServerState defaultState) {
        this.defaultState = defaultState;
        this.current = defaultState;
    }

    public void register(ConfigSyncer syncer) {
        syncers.add(syncer);
    }

    public synchronized ServerState current() {
        return current;
    }

    /** Goes back to the default state. */
    public void reset() {
        update(defaultState);
    }

    public void update(ServerState state) {
        synchronized (this) {
            current = state;
        }
        for (ConfigSyncer syncer : syncers) {
            syncer.computeDelay();
        }
    }
}
