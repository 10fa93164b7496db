/*
 * Writes the config's three fields under keys taken from ExperimentConfig's lookup table, with the
 * extra values as a JSON array.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * The JSON form of an ExperimentConfig, under the keys ExperimentConfig.fromJson reads.
 */
class ExperimentConfigJson extends org.json.JSONObject {
    ExperimentConfigJson(ExperimentConfig config) {
        try {
            put(ExperimentConfig.lookupStrings[2], config.STATUS_TEXT);
            put(ExperimentConfig.lookupStrings[1], config.STATUS_MESSAGE);
            put(ExperimentConfig.lookupStrings[0], BuildInfo.toJsonArray(config.ADDITIONAL_VALUE));
        } catch (JSONException e) {
            // A put failure becomes unchecked, so construction never declares JSONException.
            throw new IllegalStateException(e);
        }
    }
}
