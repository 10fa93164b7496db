/*
 * Holds one EvaluationContext and, as a Listener visiting config nodes, records whether every
 * targeting rule of the last visited node holds in that context.
 */
package com.apptimize;

/** Gives the steps the targeting context of a pass. */
class ContextSource extends Listener {
    private final EvaluationContext context;
    /**
     * True until the first visit, so a caller that asks before any node was visited gets a match.
     */
    private boolean currentMatches = true;

    ContextSource(EvaluationContext context) {
        this.context = context;
    }

    EvaluationContext getContext() {
        return context;
    }

    // every rule of a variant or value must hold in the context
    boolean matches(Event event) {
        // Nodes that carry no targeting rules always match.
        if (!(event instanceof TaggedSource)) {
            return true;
        }
        TaggedSource tagged = (TaggedSource) event;
        // Both user and device rules must hold; the device rules are not checked once a user rule
        // has failed.
        return Loader.allApply(tagged.getUserTags(), context) && Loader.allApply(tagged.getDeviceTags(), context);
    }

    boolean currentMatches() {
        return currentMatches;
    }

    @Override
    void visit(Event event) {
        currentMatches = matches(event);
    }
}
