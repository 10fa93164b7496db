/*
 * Registers a visibility property on every View. It is read and written reflectively through
 * getVisibility and setVisibility, with a converter built from a table of names to constants.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** Visibility of views; only the three View constants are accepted. */
class VisibilityBindings {
    static void register(ViewRegistry registry) {
        JSONObject values = new JSONObject();
        try {
            values.put("visible", View.VISIBLE).put("invisible", View.INVISIBLE).put("gone", View.GONE);
        } catch (JSONException e) {
            // Literal keys and int values make this unreachable in practice; if it happened, it
            // would be rethrown as an unchecked error.
            throw new IllegalStateException(e);
        }
        registry.registerAndBind(ViewProperty.create("visibility", new TypeConverters(Integer.class),
                new IntegerJsonConverter(values),
                ReflectivePropertyAccessor.create(View.class, int.class, "visibility", "getVisibility", "setVisibility")));
    }
}
