/*
 * A criterion whose value is the attribute named by spec, read from the provider of the evaluation
 * context.
 */
package com.apptimize;

// A user, device or app-provided attribute
public class AttributeCriterion extends Criterion {
    public AttributeCriterion(String spec, ApptimizeContext context) {
        super(TargetingRule.strings[37], spec);
    }

    @Override
    Object getValue(EvaluationContext evalContext) {
        final AttributeProvider provider = evalContext.getAttributeProvider();
        // An absent attribute and one stored as null both yield null.
        return provider.containsAttribute(spec) ? provider.getAttribute(spec) : null;
    }
}
