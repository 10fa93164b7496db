/*
 * Builds the descriptor map of a root: kind and the short class name are always present, while
 * owner and index are put only when non-null. For example, android.widget.FrameLayout is stored as
 * FrameLayout.
 */
package com.apptimize;

import java.util.HashMap;

/** Payload of the descriptor of a root: what kind of root, its class, its owner's class and its index. */
class ComponentFactory extends HashMap<String, Object> {
    ComponentFactory(String kind, Class<?> rootClass, Class<?> ownerClass, Integer index) {
        put("kind", kind);
        put("class", ClassNames.shortName(rootClass.getName()));
        if (ownerClass != null) {
            put("owner", ClassNames.shortName(ownerClass.getName()));
        }
        if (index != null) {
            put("index", index);
        }
    }
}
