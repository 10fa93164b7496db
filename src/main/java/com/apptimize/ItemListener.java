/*
 * A public callback with no arguments; ItemListenersTask calls it once for each registered
 * listener.
 */
package com.apptimize;

/** Hears that the experiments were (re)processed. */
public interface ItemListener {
    void onExperimentsChanged();
}
