package com.apptimize;

/**
 * A filter that passes all events through.
 */
final class PassThroughFilter extends EventFilter {

    PassThroughFilter(EventSource source) {
        super(source);
    }

    @Override
    public boolean accepts(ViewEvent viewEvent) {
        return true;
    }

    @Override
    public boolean acceptsFocus(FocusEvent ev) {
        return true;
    }
}
