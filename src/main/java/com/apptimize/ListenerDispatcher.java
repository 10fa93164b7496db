/*
 * Forwards each event to the filter's listeners in order; once Listener.enabled reads true after a
 * visit, the remaining listeners are skipped.
 */
package com.apptimize;

class ListenerDispatcher extends AbstractVisitor {
    final EventFilter filter;

    ListenerDispatcher(EventFilter filter) {
        this.filter = filter;
    }

    @Override
    public void visit(Event event) {
        for (Listener listener : filter.listeners) {
            listener.visit(event);
            if (Listener.enabled) return;
        }
    }
}
