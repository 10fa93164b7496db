/*
 * Static helpers that give JSON-ready geometry and text for a view.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/** Geometry and a short summary of a view, for the editor's JSON. */
class ViewUtils {
    static Point getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The window location minus the view's left and top in its parent. Example: a view at
        // (120, 300) with left 20 and top 100 gives (100, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static Object summarize(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return text == null ? JSONObject.NULL : text.toString();
    }
}
