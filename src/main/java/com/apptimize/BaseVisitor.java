/*
 * Lets subclasses handle every event type in one place. Each typed visit overload from EventSource
 * casts its argument to Event and returns whatever the single abstract visit(Event) returns.
 */
package com.apptimize;

/**
 * Routes each {@code visit(<derived-type>)} call to {@link #visit(Event)}, so that subclasses
 * handle every event in one method.
 */
public abstract class BaseVisitor implements EventSource {
    /**
     * Every overload returns this method's result, so one subclass implementation decides the
     * outcome for all event types.
     */
    public abstract boolean visit(final Event event);

    @Override
    public boolean visit(final LifecycleEvent event) { return visit((Event)event);}

    @Override
    public boolean visit(final ClickEvent event) { return visit((Event)event);}

    @Override
    public boolean visit(final ViewEvent event) { return visit((Event)event);}

    @Override
    public boolean visit(final ErrorEvent event) { return visit((Event)event);}

    @Override
    public boolean visit(final SessionEvent event) { return visit((Event)event);}

    @Override
    public boolean visit(final StringFormatter event) { return visit((Event)event);}

    @Override
    public boolean visit(final MetricEvent event) { return visit((Event)event);}

    @Override
    public boolean visit(final CustomEvent event) { return visit((Event)event);}
}
