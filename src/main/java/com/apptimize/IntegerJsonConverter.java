/*
 * Converts between JSON numbers and Integer model values, limited to the int values held in a
 * given JSONObject. toJson returns the Integer unchanged. fromJson accepts a number only when some
 * key maps to an equal int, and otherwise throws JSONException with errorFormat filled in with the
 * value and the object.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegerJsonConverter implements JsonConverter<Number, Integer> {
    private JSONObject json;

    private static final String errorFormat;
    static {
        // XOR-decodes the error format string
        String temp = "";
        // Each character is XORed with one of five fixed keys chosen by i % 5.
        for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            switch (i % 5) {
                case 0:
                    c ^= 'c';
                    break;
                case 1:
                    c ^= 'c';
                    break;
                case 2:
                    c ^= 'Y';
                    break;
                case 3:
                    c ^= 'S';
                    break;
                default:
                    c ^= 'y';
                    break;
            }
            temp = temp.substring(0, i) + c + temp.substring(i+1);
        }
        errorFormat = temp;
    }

    public IntegerJsonConverter(JSONObject json) {
        this.json = json;
    }

    @Override
    public Number toJson(Integer value) {
        return value;
    }

    @Override
    public Integer fromJson(Number value) throws JSONException {
        Iterator<String> keysIterator = json.keys();
        while (keysIterator.hasNext()) {
            String currentKey = keysIterator.next();
            // Compares intValue, so fractions are truncated: with {"A":1,"B":2}, fromJson(2.7)
            // matches B and returns 2. getInt throws JSONException when a value cannot be read as
            // an int.
            if (json.getInt(currentKey) == value.intValue()) {
                return Integer.valueOf(value.intValue());
            }
        }

        // Reached when no key matches, which always happens for an empty object.
        throw new JSONException(String.format(errorFormat, value.intValue(), json));
    }

    @Override
    public Class<Number> getJavaClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getModelClass() {
        return Integer.class;
    }
}
