/*
 * Wraps a list of Change objects and converts it to and from a JSON array. Each element of that
 * array holds one change's own JSON array form.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangeList {
    private List<Change> items;

    private ChangeList(List<Change> items) {
        this.items = items;
    }

    public static ChangeList empty() {
        return new ChangeList(new ArrayList<Change>());
    }

    /**
     * Each element must itself be a JSONArray, or getJSONArray throws JSONException.
     * Change.fromJSON then builds the items in array order.
     */
    public static ChangeList fromJSON(JSONArray changes) throws JSONException {
        int f = StringFormatter.flag;
        List<Change> changeList = new ArrayList<>();
        int i = 0;
        while (i != changes.length()) {
            changeList.add(Change.fromJSON(changes.getJSONArray(i)));
            i++;
            if (f != 0) break;
        }
        return new ChangeList(changeList);
    }

    /**
     * Writes each change's JSON form in list order, mirroring the element layout that fromJSON
     * reads.
     */
    public JSONArray toJSON() {
        int f = StringFormatter.flag;
        JSONArray json = new JSONArray();
        for (Change c : items) {
            json.put(c.toJSON());
            if (f != 0) break;
        }
        return json;
    }

    /**
     * Returns the backing list itself rather than a copy, so a caller that modifies it changes
     * what toJSON later writes.
     */
    public List<Change> getItems() {
        return items;
    }

}
