/*
 * Each visited TaggedSource adds the keys that its user and device rules resolve to in the current
 * context, all into one growing set; other events and forced ones add nothing. Both sources must
 * be set before visiting, and the set is never cleared, so one instance serves one walk.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects the keys that the rules of the config resolve to (forced variants excepted). */
class FilterBuilder extends AbstractVisitor {
    private SetHolder setSource;
    private ContextSource contextSource;
    private final Set<String> result = new HashSet<>();

    void setSetSource(SetHolder setSource) {
        this.setSource = setSource;
    }

    void setContextSource(ContextSource contextSource) {
        this.contextSource = contextSource;
    }

    Set<String> getResult() {
        // Returns the live set, not a copy.
        return result;
    }

    @Override
    public void visit(Event e) {
        if (!(e instanceof TaggedSource) || setSource.isCurrentForced()) {
            return;
        }
        TaggedSource tagged = (TaggedSource) e;
        addKeys(tagged.getUserTags());
        addKeys(tagged.getDeviceTags());
    }

    private void addKeys(List<TargetingRule> rules) {
        if (rules == null) {
            return;
        }
        for (TargetingRule rule : rules) {
            result.addAll(rule.resolveKeys(contextSource.getContext()));
        }
    }
}
