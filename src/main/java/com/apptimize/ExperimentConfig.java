/*
 * Holds a configuration made of a read-only list of BuildInfo entries and two strings. Instances
 * are built only by fromJson, and toJson turns them back into JSON through ExperimentConfigJson.
 * The three JSON key names are decoded once when the class loads.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig {
    public final List<BuildInfo>ADDITIONAL_VALUE;
    public final String STATUS_TEXT;
    public final String STATUS_MESSAGE;

    static final String[] lookupStrings;
    static {
        // fromJson reads the array under index 0, stores the string under index 2 as STATUS_TEXT
        // and stores the one under index 1 as STATUS_MESSAGE.
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        lookupStrings = strings;
    }

    // Reverses the XOR mask applied to the stored strings
    private static String decode(String value) {
        // XORs each character with the mask for its index modulo 5 and interns the result. On an
        // empty input the while loop does not run.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    private ExperimentConfig(List<BuildInfo> items, String name, String type) {
        // The field blocks changes made through it, but it is a view of the list passed in, so
        // changes to that list still show.
        this.ADDITIONAL_VALUE = Collections.unmodifiableList(items);
        this.STATUS_TEXT = name;
        this.STATUS_MESSAGE = type;
    }

    public static ExperimentConfig fromJson(JSONObject json) throws JSONException {
        // getJSONArray and getString throw JSONException when a key is missing or has the wrong
        // type, so no partly filled config is ever built.
        JSONArray itemsJson = json.getJSONArray(lookupStrings[0]);
        List<BuildInfo> items = BuildInfo.fromJsonArray(itemsJson);
        // Mind the argument order: index 2 becomes the name argument (STATUS_TEXT) and index 1
        // becomes the type argument (STATUS_MESSAGE).
        return new ExperimentConfig(items, json.getString(lookupStrings[2]), json.getString(lookupStrings[1]));
    }

    public JSONObject toJson() {
        return new ExperimentConfigJson(this);
    }
}
