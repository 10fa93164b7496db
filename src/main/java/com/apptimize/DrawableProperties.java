/*
 * Checks a property id against a fixed set holding only the background binding's id; every other
 * id, null included, gives false.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Ids of the properties whose Drawable values the editor can show and replace. */
class DrawableProperties {
    private static final Set<String> SUPPORTED = new HashSet<String>(Arrays.asList(BackgroundBindings.BACKGROUND));

    static boolean isSupported(String id) {
        return SUPPORTED.contains(id);
    }
}
