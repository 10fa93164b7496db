/*
 * An iterable over a snapshot of a list of observers. The snapshot is copied when of() is called,
 * so observers added or removed later do not change an iteration in progress, and removing through
 * its iterator touches only the copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A copy of the observers taken when a config is dispatched. */
class ObserverList<T> implements Iterable<T> {
    private final List<T> items;

    private ObserverList(List<T> items) {
        this.items = items;
    }

    static ObserverList<Observer> of(List<Observer> observers) {
        // new ArrayList copies the elements, so the caller's list can change freely afterwards.
        return new ObserverList<Observer>(new ArrayList<Observer>(observers));
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
