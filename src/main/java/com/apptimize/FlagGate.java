/*
 * Keeps a single decision, enabled, updated on each visit and read back by check(), which gives
 * false before any visit.
 */
package com.apptimize;

/**
 * Whether the visited variant applies. While variant ids are forced (a preview), just the forced ones do;
 * otherwise a variant applies when its rules hold and its experiment has no variant yet. A group node: its rules hold.
 */
class FlagGate extends Listener {
    private PipelineStep step;
    private ContextSource context;
    private SetHolder set;
    private boolean enabled;

    void setStep(PipelineStep step) {
        this.step = step;
    }

    void setContext(ContextSource context) {
        this.context = context;
    }

    void setSet(SetHolder set) {
        this.set = set;
    }

    Boolean check() {
        return enabled;
    }

    @Override
    void visit(Event event) {
        if (event instanceof SessionEvent) {
            if (set.isForcing()) {
                enabled = set.isCurrentForced();
            } else {
                // claimCurrent() runs only when the context matches, so a variant that does not
                // match never claims its experiment.
                enabled = context.currentMatches() && step.claimCurrent();
            }
        } else if (!(event instanceof StringFormatter)) {
            enabled = context.currentMatches();
        }
    }
}
