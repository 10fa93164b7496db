/*
 * A Criterion whose value is the entry for its spec in the context's flags map. The value is null
 * when the context has no flags or no such entry.
 */
package com.apptimize;

// A feature flag of the config; its key also names a URL template
public class KeyCriterion extends Criterion {
    public KeyCriterion(String spec) {
        super(TargetingRule.strings[36], spec);
    }

    static String getKey(KeyCriterion criterion) {
        return criterion.spec;
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getFlags() == null ? null : context.getFlags().get(spec);
    }
}
