package com.apptimize;

import java.util.List;

/** Gives the steps the targeting context of a pass. */
class ContextSource extends Listener {
    private final EvaluationContext context;
    private boolean currentMatches = true;

    ContextSource(EvaluationContext context) {
        this.context = context;
    }

    EvaluationContext getContext() {
        return context;
    }

    // every rule of a variant or value must hold in the context
    boolean matches(Event event) {
        if (!(event instanceof TaggedSource)) {
            return true;
        }
        TaggedSource tagged = (TaggedSource) event;
        return allHold(tagged.getUserTags()) && allHold(tagged.getDeviceTags());
    }

    private boolean allHold(List<TargetingRule> rules) {
        if (rules == null) {
            return true;
        }
        for (TargetingRule rule : rules) {
            Boolean result = rule.evaluate(context);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }

    boolean currentMatches() {
        return currentMatches;
    }

    @Override
    void visit(Event event) {
        currentMatches = matches(event);
    }
}
