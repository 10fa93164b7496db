/*
 * Decorates another visitor: each node passes the dispatcher built over this filter, then the
 * wrapped source, and the source's answer decides whether the node's children are entered.
 * Children are re-entered through accept(this), so every level of the tree goes through the same
 * steps.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Walks a config tree: each node goes to the steps, then to the source; its children follow when the source takes it. */
class EventFilter implements EventSource {
    final EventSource source;
    final List<Listener> listeners = new ArrayList<>();
    private final ListenerDispatcher dispatcher = new ListenerDispatcher(this);

    EventFilter(EventSource source) {
        this.source = source;
    }

    /**
     * Returns this so steps can be chained; the list keeps them in insertion order.
     */
    EventFilter addStep(Listener step) {
        listeners.add(step);
        return this;
    }

    public boolean accepts(ViewEvent viewEvent) {
        return false;
    }

    public boolean acceptsFocus(FocusEvent ev) {
        return false;
    }

    /**
     * Children are visited only when taken is true, and their results are ignored; the return
     * value is always true, whatever the source answered.
     */
    private boolean descend(Event node, boolean taken) {
        if (taken) {
            for (Event child : node.getEntryList()) {
                child.accept(this);
            }
        }
        return true;
    }

    @Override
    public boolean visit(LifecycleEvent e) {
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(ClickEvent e) {
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(ViewEvent e) {
        // accepts returns false for every ViewEvent, so none reaches the steps, the source or its
        // children, and visit still returns true.
        if (!accepts(e)) {
            return true;
        }
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(ErrorEvent e) {
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(SessionEvent e) {
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(CustomEvent e) {
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(MetricEvent e) {
        dispatcher.visit(e);
        return descend(e, source.visit(e));
    }

    @Override
    public boolean visit(StringFormatter formatter) {
        // A formatter has no children here, so the source's answer is returned directly instead of
        // going through descend.
        dispatcher.visit(formatter);
        return source.visit(formatter);
    }
}
