/*
 * Wraps the value class of a view property and builds JsonConverter instances that move simple
 * values between Java and JSON form without any structural change. forClass returns an anonymous
 * converter. Its toJson normalizes a value for JSON, and its fromJson coerces numbers and text
 * back to the requested model class, rejecting anything that still does not fit.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The value type of a view property, and the plain JSON converters for simple value types. */
public class TypeConverters {
    private final Class<?> valueClass;

    TypeConverters(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    /** A converter for values that JSON holds as they are (numbers, booleans, text). */
    public static <V> JsonConverter<Object, V> forClass(final Class<V> type) {
        return new JsonConverter<Object, V>() {
            @Override
            public Object toJson(V value) {
                if (value == null) {
                    return JSONObject.NULL;
                }
                // Floats are widened to double before going into JSON, e.g. 1.5f becomes 1.5.
                if (value instanceof Float) {
                    return ((Float) value).doubleValue();
                }
                return value instanceof CharSequence ? value.toString() : value;
            }

            @Override
            @SuppressWarnings("unchecked")
            public V fromJson(Object json) throws JSONException {
                if (json == null || json == JSONObject.NULL) {
                    return null;
                }
                Object value = json;
                // Numbers are narrowed to the target type, e.g. 2.9 read as Integer becomes 2.
                // Other number targets get no conversion, so the parsed object's own class must
                // already match or the check below throws.
                if (type == Integer.class && json instanceof Number) {
                    value = ((Number) json).intValue();
                } else if (type == Float.class && json instanceof Number) {
                    value = ((Number) json).floatValue();
                } else if (CharSequence.class.isAssignableFrom(type)) {
                    value = json.toString();
                }
                if (!type.isInstance(value)) {
                    throw new JSONException(json + " is not a " + type.getSimpleName());
                }
                return (V) value;
            }

            @Override
            public Class<Object> getJavaClass() {
                return Object.class;
            }

            @Override
            public Class<V> getModelClass() {
                return type;
            }
        };
    }
}
