package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for converting between JSON types and basic Java types.
 */
public class JsonUtils {

    /**
     * Utility for converting from JSON types to basic Java types.
     *
     * @param value JSON or basic value
     * @return basic Java value
     */
    public static Object fromJsonValue(final Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value instanceof JSONObject) {
            return toObjectMap((JSONObject) value);
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (JSONObject.NULL.equals(value)) {
            return null;
        }

        return value;
    }

    /**
     * Convert a JSON array to a {@link List} of basic Java types.
     *
     * @param jsonArray JSON array
     * @return list of basic Java types
     */
    public static List<Object> toList(final JSONArray jsonArray) throws JSONException {
        final List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJsonValue(jsonArray.get(i)));
        }
        return list;
    }

    /**
     * Convert a JSON object to a {@link Map} of basic Java types.
     *
     * @param jsonObj JSON object
     * @return map of basic Java types
     */
    public static Map<Object, Object> toObjectMap(final JSONObject jsonObj) throws JSONException {
        final Map<Object, Object> map = new HashMap<>();
        final Iterator<String> keys = jsonObj.keys();

        while (keys.hasNext()) {
            final String key = keys.next();
            if (key == null) {
                continue;
            }
            final Object value = jsonObj.get(key);
            if (value != null) {
                map.put(key, fromJsonValue(jsonObj.get(key)));
            }
        }

        return map;
    }

    /**
     * Convert a JSON object to a {@link Map} of basic Java types.
     * Value types are constrained to basic Java types that can be returned directly
     * from such an object without further conversion.
     *
     * @param jsonObj JSON object
     * @return map of basic Java types
     */
    public static Map<String, Object> toMap(final JSONObject jsonObj) throws JSONException {
        return toTypedMap(jsonObj, Object.class);
    }

    /**
     * Convert a JSON object to a {@link Map} of basic Java types.
     * Entry value types are constrained to basic Java types that can be returned directly
     * from such an object without further conversion.
     *
     * @param json JSON object
     * @param <T>  value type
     * @return map of basic Java types
     */
    public static <T> Map<String, T> toTypedMap(final JSONObject json, final Class<T> type) throws JSONException {
        final Map<String, T> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (type.isInstance(value)) {
                map.put(key, type.cast(value));
            }
        }
        return map;
    }

    public static <T> Map<String, T> getTypedMap(String field, JSONObject json, final Class<T> type) throws JSONException {
        if (!json.has(field)) {
            return new HashMap<>();
        }

        return toTypedMap(json.getJSONObject(field), type);
    }

    /**
     * Convert a map with string keys to a {@link JSONObject}.
     *
     * @param map map of objects using string keys
     * @return JSON object representation of the map
     * @throws JSONException on conversion failure
     */
    @SuppressWarnings("unchecked")
    public static JSONObject toJsonObject(final Map<?, ?> map) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            final String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }

            final Object rawValue = entry.getValue();
            jsonObject.put(key, wrapValue(rawValue));
        }

        return jsonObject;
    }

    /**
     * Convert a list of objects to a {@link JSONArray}.
     *
     * @param list list of objects
     * @return JSON array representation of the input
     * @throws JSONException on conversion failure
     */
    public static JSONArray toJsonArray(final Collection<Object> list) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (final Object rawValue : list) {
            jsonArray.put(wrapValue(rawValue));
        }
        return jsonArray;
    }

    private static Object wrapValue(final Object rawValue) throws JSONException {
        if (rawValue instanceof Collection) {
            return toJsonArray((Collection<Object>) rawValue);
        } else if (rawValue instanceof Map) {
            return toJsonObject((Map<String, Object>) rawValue);
        }

        return rawValue;
    }

    /**
     * Compare two JSON values after converting them to basic Java types.
     */
    public static boolean jsonEquals(Object a, Object b) throws JSONException {
        return ExceptionUtils.areEqual(JsonUtils.fromJsonValue(a), JsonUtils.fromJsonValue(b));
    }

    private static final String nullKeyMessage;

    // Decodes the obfuscated message string
    static {
        char[] data = "".toCharArray();
        int pos = 0;
        while (pos < data.length) {
            data[pos] ^= pos % 5 == 0 ? 74 :
                    pos % 5 == 1 ? 64 :
                            pos % 5 == 2 ? 56 :
                                    pos % 5 == 3 ? 97 :
                                            38;
            pos++;
        }
        nullKeyMessage = new String(data).intern();
    }
}
