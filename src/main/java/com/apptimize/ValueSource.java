/*
 * Base of the typed override values, each carrying a long id; fromJson builds the matching
 * subclass from a JSON object by its "kind" string. The scalar kinds (string, url, int, double)
 * accept a JSON null value, while list and map values must be arrays. Map entries recurse into
 * fromJson, so maps can nest.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A typed value of a variable override, with the id of the variant it makes
public abstract class ValueSource {
    public static int stopFlag;

    private final long id;

    ValueSource(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    static ValueSource fromJson(JSONObject json) throws JSONException {
        final long id = json.getLong("id");
        final String kind = json.getString("kind");
        // Checked once so that the scalar kinds below turn a null value into a null payload, e.g.
        // {"id":5,"kind":"int","value":null} gives an IntegerSource with id 5 and a null value.
        final boolean none = json.isNull("value");
        if (kind.equals("string")) {
            return new StringSource(id, none ? null : json.getString("value"));
        }
        if (kind.equals("url")) {
            return new UrlSource(id, none ? null : json.getString("value"));
        }
        if (kind.equals("int")) {
            return new IntegerSource(id, none ? null : json.getInt("value"));
        }
        if (kind.equals("double")) {
            return new DoubleSource(id, none ? null : json.getDouble("value"));
        }
        // Reached only for kinds other than the four scalars. An unknown kind whose value is not
        // an array therefore fails here with that error, rather than with the kind error at the
        // end.
        final JSONArray array = json.getJSONArray("value");
        if (kind.equals("list")) {
            final List<ValueGroup> groups = new ArrayList<ValueGroup>();
            for (int i = 0; i < array.length(); i++) {
                groups.add(new ValueGroup(BuildInfo.fromJsonArray(array.getJSONArray(i))));
            }
            return new ListSource(id, groups);
        }
        if (kind.equals("map")) {
            final List<MetaEntry> entries = new ArrayList<MetaEntry>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                // Each entry needs a "key"; a null entry value stays null instead of recursing.
                entries.add(new MetaEntry(entry.getString("key"), entry.isNull("value") ? null : fromJson(entry.getJSONObject("value"))));
            }
            return new MapSource(id, entries);
        }
        throw new JSONException(kind);
    }
}
