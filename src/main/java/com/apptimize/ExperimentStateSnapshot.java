/*
 * Holds read-only variants, indexed by numeric id in a map and kept in order in a list, plus a
 * timestamp. fromJson parses the map, then the list, then the timestamp, and merges override
 * records into the map before the constructor copies it. Malformed keys or mismatched ids raise
 * JSONException. toJson and its two helpers write the map, list and timestamp back out while
 * holding the instance lock. JSON field names come from a masked string table decoded at class
 * load.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Snapshot of the SDK's variant state, convertible to and from JSON
public class ExperimentStateSnapshot {

    private final Map<Long,Variant> variantsById;
    private final List<Variant> variants;
    private final long timestamp;

    /**
     * Empty snapshot with read-only empty collections and timestamp 1.
     */
    ExperimentStateSnapshot() {
        this.variantsById = Collections.unmodifiableMap(new HashMap<Long,Variant>());
        this.variants = Collections.unmodifiableList(new ArrayList<Variant>());
        this.timestamp = 1;
    }

    /**
     * Copies both collections before wrapping them read-only, so later changes to the caller's map
     * or list never reach the snapshot. Null for either throws NullPointerException.
     */
    ExperimentStateSnapshot(Map<Long,Variant> variantsById, List<Variant> variants, long timestamp) {
        if (variantsById == null || variants == null) {
            throw new NullPointerException();
        }
        this.variantsById = Collections.unmodifiableMap(new HashMap<Long,Variant>(variantsById));
        this.variants = Collections.unmodifiableList(new ArrayList<Variant>(variants));
        this.timestamp = timestamp;
    }

    public static ExperimentStateSnapshot fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        Map<Long,Variant> variantsById = parseVariantsById(json, context);
        List<Variant> variants = parseVariants(json, context);
        // getLong throws JSONException when the timestamp field is missing.
        long timestamp = json.getLong(lookupStrings[11]);

        // Overrides must be merged here, before construction, because the constructor copies the
        // map and later changes would not reach the snapshot.
        parseOverrides(json, variantsById);

        return new ExperimentStateSnapshot(variantsById, variants, timestamp);
    }

    private static Map<Long,Variant> parseVariantsById(JSONObject json, ApptimizeContext context) throws JSONException {
        boolean singlePass = RuntimeFlags.singlePass;
        Map<Long,Variant> variantsById = new HashMap<Long,Variant>();
        // Without the presence-check field the result is an empty map, not an error.
        if (!json.has(lookupStrings[2])) {
            return variantsById;
        }
        JSONObject variantsByIdJson = json.getJSONObject(lookupStrings[5]);
        Iterator it = variantsByIdJson.keys();
        while(it.hasNext()) {
            String keyString = (String)it.next();
            Long keyFromVariant = null;
            // Validate key.
            try {
                // Each key must parse as a long, such as "42"; a key like "abc" becomes a
                // JSONException naming that key.
                keyFromVariant = Long.parseLong(keyString);
            } catch (NumberFormatException e) {
                throw new JSONException(lookupStrings[4] + keyString);
            }
            // Validate against sub-json's id.
            Variant v = Variant.fromJson(variantsByIdJson.getJSONObject(keyString), context);
            // The key must equal the nested variant's own id: key "42" holding a variant with id
            // 43 is rejected.
            if (!keyFromVariant.equals(v.details.getId())) {
                throw new JSONException(lookupStrings[3]);
            }
            variantsById.put(Long.parseLong(keyString), v);
            // With RuntimeFlags.singlePass set, only the first key the iterator yields is stored.
            // The other parse and serialize loops here stop after one element in the same way.
            if (singlePass) {
                break;
            }
        }
        return variantsById;
    }

    private static List<Variant> parseVariants(JSONObject json, ApptimizeContext context) throws JSONException {
        boolean singlePass = RuntimeFlags.singlePass;
        List<Variant> variants = new ArrayList<Variant>();
        // getJSONArray throws JSONException when the array is missing, so unlike the id map this
        // field is required.
        JSONArray variantsArray = json.getJSONArray(lookupStrings[1]);
        for (int i = 0; i < variantsArray.length(); i++) {
            Variant variant = null;
            try {
                variant = Variant.fromJson(variantsArray.getJSONObject(i), context);
            } catch (JSONException e){
                // A variant that fails to parse is only logged; the loop goes on to the fallback
                // below instead of aborting.
                Logger.logDebug(TAG, lookupStrings[0]);
            }

            if (variant == null) {
                // Fallback: the same element is read as an ExperimentRecord and built into a
                // variant by ValueBuilder. A JSONException here is not caught and aborts the whole
                // parse.
                ExperimentRecord experimentRecord = ExperimentRecord.fromJson(variantsArray.getJSONObject(i));
                variant = ValueBuilder.buildResult(experimentRecord);
            }

            // Elements for which both paths yield null are dropped, so the list can be shorter
            // than the array while keeping the array's order.
            if (variant != null){
                variants.add(variant);
            }
            if (singlePass) {
                break;
            }
        }
        return variants;
    }

    private static void parseOverrides(JSONObject json, Map<Long,Variant> variantsById) throws JSONException {
        boolean singlePass = RuntimeFlags.singlePass;
        // optJSONObject yields null when the field is absent or not an object, and then no
        // overrides are applied.
        JSONObject overrides = json.optJSONObject(lookupStrings[10]);
        if (overrides == null) {
            return;
        }
        Iterator it = overrides.keys();
        while(it.hasNext()) {
            String keyString = (String)it.next();
            ExperimentRecord overrideRecord = ExperimentRecord.fromJson(overrides.getJSONObject(keyString));
            // Each override's key must equal the record's name.
            if (!keyString.equals(overrideRecord.name)) {
                throw new JSONException(lookupStrings[9]);
            }
            // ValueBuilder.putResult receives the still-mutable HashMap built by
            // parseVariantsById.
            ValueBuilder.putResult(overrideRecord, variantsById);
            if (singlePass) {
                break;
            }
        }

    }

    /**
     * Writes three fields: the id map, the list and the timestamp. Each call builds fresh JSON
     * from the read-only collections.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(lookupStrings[6], variantsToJson());
        json.put(lookupStrings[7], variantListToJson());
        json.put(lookupStrings[8], timestamp);
        return json;
    }

    private synchronized JSONObject variantsToJson() throws JSONException {
        boolean singlePass = RuntimeFlags.singlePass;
        JSONObject json = new JSONObject();
        for (Map.Entry<Long,Variant> entry : variantsById.entrySet()) {
            // Ids become decimal string keys, so 42L becomes "42". Entry order follows HashMap
            // iteration and is unspecified.
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (singlePass) {
                break;
            }
        }
        return json;
    }

    private synchronized JSONArray variantListToJson() throws JSONException {
        boolean singlePass = RuntimeFlags.singlePass;
        JSONArray json = new JSONArray();
        for (Variant variant : variants) {
            json.put(variant.toJson());
            if (singlePass) {
                break;
            }
        }
        return json;
    }

    /**
     * Returns the read-only view; mutating it throws UnsupportedOperationException.
     */
    public Map<Long,Variant> getVariantsById() {
        return variantsById;
    }

    public List<Variant> getVariants() {
        return variants;
    }

    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Decoded once at class initialization. The methods above pick entries by fixed index, so
     * reordering this array changes which field each one reads or writes.
     */
    private static final String[] lookupStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private final static String TAG = ExperimentStateSnapshot.class.getSimpleName();

    // Lookup strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked)
    {
        // XOR with the same key restores the input, so this routine both masks and unmasks. The
        // key cycles by index modulo 5.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
