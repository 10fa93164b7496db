/*
 * Parses a dashboard JSON object into an unmodifiable list of Experiments, one for each element of
 * its "experiments" array, each with an id and an optional variant id. A missing array or an
 * element that is not an object throws JSONException. An element without "id" throws
 * ApptimizeTestException, so one bad element rejects the whole configuration.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration the dashboard sends for a preview: its experiments and the variant to show of each.
 */
class Configuration {
    private final List<Experiment> experiments;

    private Configuration(List<Experiment> experiments) {
        this.experiments = experiments;
    }

    static Configuration fromJson(JSONObject json, ApptimizeContext context) throws ApptimizeTestException, JSONException {
        JSONArray array = json.getJSONArray("experiments");
        List<Experiment> experiments = new ArrayList<Experiment>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Checked before getLong so that a missing id is reported together with the element it
            // is missing from, not as a bare JSONException.
            if (!item.has("id")) {
                throw new ApptimizeTestException("experiment without id: " + item);
            }
            // isNull is true both for an absent "variantId" and for a JSON null, so either gives a
            // null variant id; for example, {"id": 7} becomes Experiment(7, null).
            experiments.add(new Experiment(item.getLong("id"),
                    item.isNull("variantId") ? null : item.getLong("variantId")));
        }
        // Callers get a read-only view, and add or remove on it throws
        // UnsupportedOperationException.
        return new Configuration(Collections.unmodifiableList(experiments));
    }

    List<Experiment> getExperiments() {
        return experiments;
    }
}
