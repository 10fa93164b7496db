/*
 * Tells whether a view is a ViewGroup whose class, or any of its superclasses, is one of the
 * listed recycling container classes.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Recognises the containers that recycle their children, whose child order says nothing of the shown order. */
class ViewGroupChecker {
    private static final Set<String> RECYCLING = new HashSet<String>(Arrays.asList(
            "androidx.recyclerview.widget.RecyclerView", "android.support.v7.widget.RecyclerView"));

    ViewGroupChecker(ApptimizeContext context) {
    }

    static boolean check(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        // Walking the superclasses lets app subclasses match, and comparing names means neither
        // library has to be on the classpath.
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            if (RECYCLING.contains(type.getName())) {
                return true;
            }
        }
        return false;
    }
}
