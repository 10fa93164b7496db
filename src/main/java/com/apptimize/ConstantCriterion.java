/*
 * Reads a criterion's actual value from the evaluation context's version map first, and falls back
 * to its device attributes.
 */
package com.apptimize;

// A device property: a version-valued one (compared as a version) or a device attribute
public class ConstantCriterion extends Criterion {
    public ConstantCriterion(String spec) {
        super(TargetingRule.strings[47], spec);
    }

    @Override
    boolean usesVersionComparison(EvaluationContext context) {
        return context.getVersions().containsKey(spec);
    }

    @Override
    Object getValue(EvaluationContext context) {
        // Version entries win: a spec found in both maps is read and compared as a version, and a
        // spec found in neither gets whatever the device attributes give for it.
        if (context.getVersions().containsKey(spec)) {
            return context.getVersions().get(spec);
        }
        return context.getDeviceAttributes().get(spec);
    }
}
