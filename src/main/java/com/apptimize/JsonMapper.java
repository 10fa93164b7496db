/*
 * Turns maps, lists, other collections and scalars into one deterministic JSON text by recursing
 * through canonical. serialize encodes that text as UTF-8, and hash feeds those bytes to an
 * Adler32 checksum. Map keys become strings sorted by TreeMap, lists keep their order, and other
 * collections such as sets are sorted by each element's text.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

/**
 * Canonical JSON forms of plain values, and checksums over them.
 */
public class JsonMapper {
    /**
     * Checksum of the map's canonical form: equal contents give equal hashes in every process.
     */
    public static long hash(Map<Object, Object> map) {
        Adler32 checksum = new Adler32();
        updateChecksum(checksum, serialize(map));
        return checksum.getValue();
    }

    /**
     * Canonical JSON bytes: map keys sorted, set and collection elements sorted by their own canonical form.
     */
    public static byte[] serialize(Object value) {
        return encode(value).getBytes(StandardCharsets.UTF_8);
    }

    public static void updateChecksum(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * The lists as one JSON array of arrays.
     */
    public static String toJson(List<?>... lists) {
        JSONArray result = new JSONArray();
        for (List<?> list : lists) {
            result.put(canonical(list));
        }
        return result.toString();
    }

    public static String encode(Object value) {
        // A top-level scalar is not quoted: encoding a plain string gives its raw text, and null
        // gives null.
        return String.valueOf(canonical(value));
    }

    private static Object canonical(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> sorted = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are turned into strings before sorting, so the keys 1 and "1" collide and
                // one entry replaces the other. The sort is by string, so "10" comes before "9".
                sorted.put(String.valueOf(entry.getKey()), canonical(entry.getValue()));
            }
            return new JSONObject(sorted);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(canonical(item));
            }
            return array;
        }
        if (value instanceof Collection) {
            // Elements are kept as their canonical text, so they come out as JSON strings: a set
            // holding 3 and 12 yields ["12","3"], sorted as text.
            List<String> items = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                items.add(String.valueOf(canonical(item)));
            }
            Collections.sort(items);
            return new JSONArray(items);
        }
        if (value == null) {
            // Null becomes JSONObject.NULL, which is written as null.
            return JSONObject.NULL;
        }
        // Numbers, strings, booleans and any other object are handed to org.json as they are.
        return value;
    }
}
