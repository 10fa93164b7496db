/*
 * Lets a subclass handle every kind of event in one abstract visit(Event) method. Each typed
 * overload casts its argument to Event, forwards it, and returns true, so callers see every event
 * as accepted.
 */
package com.apptimize;

/**
 * Simple class implementing the EventSource interface to funnel everything to a
 * single point of entry.
 */
public abstract class AbstractVisitor implements EventSource {
    /**
     * Receives each event forwarded by the typed overloads below, so subclasses put all their
     * handling here.
     */
    public abstract void visit(Event e);

    public static int visitCount = 0;

    @Override
    public boolean visit(LifecycleEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(ClickEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(ViewEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(ErrorEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(SessionEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(CustomEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(MetricEvent e) {
        this.visit((Event) e);
        return true;
    }

    @Override
    public boolean visit(StringFormatter formatter) {
        this.visit((Event) formatter);
        return true;
    }

}
