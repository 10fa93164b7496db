/*
 * Pairs a variant definition (a SessionEvent) with a Metrics accumulator and serializes both under
 * "variant" and "metrics". create starts with empty metrics. merge moves the existing Metrics
 * object to a new definition, so the same accumulator keeps counting across config refreshes.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// A variant definition with the metrics tracked for it
public class Variant {
    final SessionEvent details;
    final Metrics metrics;

    Variant(SessionEvent details, Metrics metrics) {
        this.details = details;
        this.metrics = metrics;
    }

    static Variant create(SessionEvent details) {
        return new Variant(details, new Metrics());
    }

    // A new definition of a variant keeps the metrics tracked so far
    static Variant merge(SessionEvent details, Variant last) {
        // The Metrics instance is shared, not copied, so reset on either Variant clears both; last
        // must not be null.
        return new Variant(details, last.metrics);
    }

    void reset() {
        metrics.clear();
    }

    public static Variant fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        // The metrics object is optional and reads as empty when absent.
        return new Variant(SessionEvent.fromJson(json.getJSONObject("variant"), context), Metrics.fromJson(json.optJSONObject("metrics")));
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("variant", details.toJson());
        json.put("metrics", metrics.toJson());
        return json;
    }

    // Metric values by name: added to or set
    static class Metrics {
        /**
         * Every method except fromJson is guarded by the Metrics instance lock; fromJson fills a
         * fresh instance before anyone else can reach it.
         */
        private final Map<String, Double> values = new HashMap<String, Double>();

        synchronized void add(String key, double value) {
            final Double old = values.get(key);
            // Adds to the current total, or starts from the given value when the key is new, e.g.
            // add("x",2) then add("x",3) leaves 5.0.
            values.put(key, old == null ? value : old + value);
        }

        synchronized void set(String key, double value) {
            values.put(key, value);
        }

        synchronized void clear() {
            values.clear();
        }

        synchronized JSONObject toJson() {
            return new JSONObject(values);
        }

        static Metrics fromJson(JSONObject json) throws JSONException {
            final Metrics metrics = new Metrics();
            // A null object yields empty metrics; every key must hold a number, or getDouble
            // throws JSONException.
            for (Iterator<String> it = json == null ? null : json.keys(); it != null && it.hasNext(); ) {
                final String key = it.next();
                metrics.values.put(key, json.getDouble(key));
            }
            return metrics;
        }
    }
}
