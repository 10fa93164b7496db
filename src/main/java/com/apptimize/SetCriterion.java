/*
 * A criterion keyed by its spec, whose value is the variant-set map entry for that spec. The value
 * is null when the context has no map or no such entry.
 */
package com.apptimize;

// The named set of variant ids, for intersection
public class SetCriterion extends Criterion {
    public SetCriterion(String spec) {
        super(TargetingRule.strings[38], spec);
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getVariantSets() == null ? null : context.getVariantSets().get(spec);
    }
}
