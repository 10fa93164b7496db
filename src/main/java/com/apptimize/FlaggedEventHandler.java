/*
 * Forwards each event's payload to the wrapped sink only while the gate installed by setGate
 * passes, and reports every event as handled.
 */
package com.apptimize;

class FlaggedEventHandler extends EventHandler
{
    private FlagGate gate;
    private final EventSink handler;

    public FlaggedEventHandler(EventSink handler)
    {
        this.handler = handler;
    }

    @Override
    public boolean onEvent(TrackedEvent event)
    {
        // gate stays null until setGate runs, so setGate must come before the first event.
        if(gate.check()) {
            handler.accept(event.getPayload());
        }

        return true;
    }

    static FlagGate setGate(FlaggedEventHandler target, FlagGate gate)
    {
        target.gate = gate;
        return gate;
    }
}
