/*
 * A Runnable that calls onExperimentsChanged on every listener in ExperimentManager's
 * itemListeners, in that collection's iteration order.
 */
package com.apptimize;

class ItemListenersTask implements Runnable {
    private final ExperimentManager manager;

    ItemListenersTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ItemListener listener : manager.itemListeners) {
            listener.onExperimentsChanged();
        }
    }
}
