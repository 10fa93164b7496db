/*
 * A JSONObject subclass filled at construction with the view's id, its resource name when one
 * resolves, its shown and enabled state, and the number of overrides the tracker holds.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** State details of a tracked view for the editor. */
class ViewDetails extends JSONObject {
    ViewDetails(ViewTracker tracker, View view) throws JSONException {
        put("id", view.getId());
        // NO_ID has no resource entry, so the name lookup is skipped. An id that resolves to no
        // entry just leaves idName out.
        if (view.getId() != View.NO_ID) {
            try {
                put("idName", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // generated ids have no name
            }
        }
        put("shown", view.isShown());
        put("enabled", view.isEnabled());
        put("overridden", tracker.overrides.size());
    }
}
