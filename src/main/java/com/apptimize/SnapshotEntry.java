/*
 * Persists part of the owner's experiment snapshot under the key experiment_metrics. The variants
 * by id and the timestamp are saved and restored. The snapshot's variant list is never written,
 * and a restore keeps the current one.
 */
package com.apptimize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the metrics of the variants of ExperimentStateManager (with the snapshot's timestamp). */
class SnapshotEntry implements Setting<JSONObject> {
    private final ExperimentStateManager owner;
    private final ApptimizeContext context;

    SnapshotEntry(ExperimentStateManager owner, ApptimizeContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public String getKey() {
        return "experiment_metrics";
    }

    @Override
    public void apply(JSONObject value) {
        // A null stored value leaves the snapshot unchanged.
        if (value == null) {
            return;
        }
        try {
            ExperimentStateSnapshot stored = ExperimentStateSnapshot.fromJson(value, context);
            // Replaces the owner's snapshot object rather than mutating it, and requires
            // owner.snapshot to be non-null.
            owner.snapshot = new ExperimentStateSnapshot(stored.getVariantsById(), owner.snapshot.getVariants(), stored.getTimestamp());
        } catch (JSONException e) {
            context.getErrorReporter().report(StoreType.JSON, e);
        }
    }

    @Override
    public boolean isUnset() {
        // Nothing to save when there are no variants by id and the timestamp is zero or less.
        return owner.snapshot.getVariantsById().isEmpty() && owner.snapshot.getTimestamp() <= 0;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return new ExperimentStateSnapshot(owner.snapshot.getVariantsById(), new ArrayList<Variant>(), owner.snapshot.getTimestamp()).toJson();
    }
}
