/*
 * Base for the left-hand side of a targeting rule: subclasses supply getValue from an
 * EvaluationContext, and the spec is written back under the JSON key the subclass passes in.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Left-hand side of a targeting rule: where the actual value comes from
public abstract class Criterion {
    private final String jsonKey;
    final String spec;

    Criterion(String jsonKey, String spec) {
        this.jsonKey = jsonKey;
        this.spec = spec;
    }

    void writeJson(JSONObject json) throws JSONException {
        json.put(jsonKey, spec);
    }

    /**
     * Plain comparison by default; ConstantCriterion returns true when the spec names a version.
     */
    boolean usesVersionComparison(EvaluationContext context) {
        return false;
    }

    abstract Object getValue(EvaluationContext context);

    /**
     * Logs only the spec, at debug level under TargetingRule's tag.
     */
    void onMissingValue() {
        Logger.logDebug(TargetingRule.TAG, spec);
    }
}
