/*
 * A plain holder, built directly or from JSON; all four fields are final and set once.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An override record: a variable's value, the variant name it is filed under and that variant's metrics
public class ExperimentRecord {
    final String name;
    final String variantName;
    final ValueSource valueSource;
    final Variant.Metrics variantInfo;

    ExperimentRecord(String name, String variantName, ValueSource valueSource, Variant.Metrics variantInfo) {
        this.name = name;
        this.variantName = variantName;
        this.valueSource = valueSource;
        this.variantInfo = variantInfo;
    }

    /**
     * name, variantName and value are required, so getString or getJSONObject throws JSONException
     * if one is missing; metrics is optional, so optJSONObject may pass null to
     * Variant.Metrics.fromJson.
     */
    public static ExperimentRecord fromJson(JSONObject json) throws JSONException {
        return new ExperimentRecord(json.getString("name"), json.getString("variantName"),
                ValueSource.fromJson(json.getJSONObject("value")), Variant.Metrics.fromJson(json.optJSONObject("metrics")));
    }
}
