/*
 * A Setting stored under its fixed key that persists only the variant list of the owner's
 * ExperimentStateSnapshot, not its by-id map.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the variants of ExperimentStateManager that left the config and still wait for upload. */
class VariantStateEntry implements Setting<JSONObject> {
    private final ExperimentStateManager owner;
    private final ApptimizeContext context;

    VariantStateEntry(ExperimentStateManager owner, ApptimizeContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public String getKey() {
        return "experiment_ended_variants";
    }

    @Override
    public void apply(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            ExperimentStateSnapshot stored = ExperimentStateSnapshot.fromJson(value, context);
            // Only the stored variant list is taken, and the live by-id map and timestamp are
            // kept. The snapshot is replaced as a whole rather than mutated.
            owner.snapshot = new ExperimentStateSnapshot(owner.snapshot.getVariantsById(), stored.getVariants(), owner.snapshot.getTimestamp());
        } catch (JSONException e) {
            // A malformed stored value is reported to the error reporter and leaves the current
            // snapshot unchanged.
            context.getErrorReporter().report(StoreType.JSON, e);
        }
    }

    @Override
    public boolean isUnset() {
        return owner.snapshot.getVariants().isEmpty();
    }

    @Override
    public JSONObject getValue() throws JSONException {
        // An empty by-id map is written, so only the ended variants and the timestamp are
        // persisted.
        return new ExperimentStateSnapshot(new HashMap<Long, Variant>(), owner.snapshot.getVariants(), owner.snapshot.getTimestamp()).toJson();
    }
}
