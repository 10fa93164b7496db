/*
 * Keeps a list of Runnables, and on update posts each one to the EventBus instead of running it on
 * the calling thread; the context argument is not kept.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners, on the main thread, that the visual changes to show were replaced. */
class ConfigUpdater {
    private final EventBus bus;
    /**
     * Copy-on-write, so addListener may run while update is iterating: the loop sees only the
     * listeners present when it began, and a listener added twice is posted twice.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    ConfigUpdater(EventBus bus, ApptimizeContext context) {
        this.bus = bus;
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void update() {
        for (Runnable listener : listeners) {
            bus.post(listener);
        }
    }
}
