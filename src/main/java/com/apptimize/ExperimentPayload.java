/*
 * Builds one JSON object from the experiment's id, the chosen variant id and the context's own
 * JSON, and keeps the given ServerSync in a field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON ServerSync sends the dashboard for one experiment's state.
 */
class ExperimentPayload extends JSONObject {
    final ServerSync sync;

    ExperimentPayload(ServerSync sync, Long variantId, Experiment experiment, UpdateContext context) throws JSONException {
        this.sync = sync;
        put("experimentId", experiment.getId());
        // A null variant id is written as JSONObject.NULL, so the key is present either way.
        put("variantId", variantId == null ? JSONObject.NULL : variantId);
        put("context", context.toJson());
    }
}
