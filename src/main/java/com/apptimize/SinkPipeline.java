/*
 * Builds an event filter that accepts every view event and sends each visited config item to one
 * EventHandler, picked by the item's kind. Plain events are wrapped in a TrackedEvent and passed
 * to onEvent. Session events and variant entries go straight to handleEvent and handleVariable,
 * and their boolean answers are returned to the visitor. The user key is only stored and returned.
 */
package com.apptimize;

/** The main pass over a config: each item goes through the steps, then to the handler chain. */
class SinkPipeline extends EventFilter {
    private final String userKey;

    // the app key is not needed by the pass
    SinkPipeline(String appKey, String userKey, EventHandler handler) {
        super(new HandlerSource(handler));
        this.userKey = userKey;
    }

    String getUserKey() {
        return userKey;
    }

    @Override
    public boolean accepts(ViewEvent viewEvent) {
        // Always true, so this filter never drops a view event.
        return true;
    }

    /** Hands each item to the handler by kind. */
    static class HandlerSource extends AbstractVisitor {
        private final EventHandler handler;

        HandlerSource(EventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void visit(Event e) {
            handler.onEvent(new TrackedEvent(e));
        }

        @Override
        public boolean visit(SessionEvent e) {
            return handler.handleEvent(e);
        }

        @Override
        public boolean visit(StringFormatter formatter) {
            return handler.handleVariable(formatter);
        }
    }
}
