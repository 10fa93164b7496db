/*
 * Snapshots the builder's version, ids and items at construction and writes them into the upload
 * JSON after the shared header. The ids go into a TreeSet, so duplicates collapse and they
 * serialize in ascending order. The items keep the builder's order, and each becomes an object
 * with primary, secondary and value.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The enrollment state: the enrolled ids, one value per enrollment, and the config version (-1 after a reset).
 */
public class ItemsRecord extends UploadRecord {
    final int version;
    final Set<Long> ids;
    final List<ValueRecord> items;

    ItemsRecord(ItemsBuilder<?> builder) {
        super(builder);
        this.version = ItemsBuilder.getVersion(builder);
        this.ids = new TreeSet<Long>(ItemsBuilder.getIds(builder));
        this.items = new ArrayList<ValueRecord>(ItemsBuilder.getItems(builder));
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        putHeader(json);
        json.put("version", version);
        json.put("ids", new JSONArray(ids));
        JSONArray values = new JSONArray();
        for (ValueRecord item : items) {
            JSONObject value = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null primary, secondary or
            // value leaves that field out of the item's object.
            value.put("primary", item.getPrimaryValue());
            value.put("secondary", item.getSecondaryValue());
            value.put("value", item.getValue());
            values.put(value);
        }
        json.put("items", values);
    }
}
