/*
 * Both collaborators of handleVariable arrive after construction through setContext and setSet.
 * They must be set before that method runs, or it throws NullPointerException. setFlagGate swaps
 * the gate that handleEvent checks.
 */
package com.apptimize;

/** Lets through the enabled variants, and the values whose own rules hold (all values of a forced variant). */
class ValueGate extends EventHandler {
    private FlagGate flagGate;
    private ContextSource context;
    private SetHolder forced;

    ValueGate(FlagGate flagGate) {
        this.flagGate = flagGate;
    }

    void setContext(ContextSource context) {
        this.context = context;
    }

    void setSet(SetHolder forced) {
        this.forced = forced;
    }

    void setFlagGate(FlagGate flagGate) {
        this.flagGate = flagGate;
    }

    @Override
    public boolean handleEvent(SessionEvent event) {
        return flagGate.check();
    }

    @Override
    public boolean handleVariable(StringFormatter variable) {
        // The forced check comes first, so the context rules are not evaluated while a variant is
        // forced.
        return forced.isCurrentForced() || context.currentMatches();
    }
}
