/*
 * Registers an "alpha" property, read and written through View.getAlpha and View.setAlpha by
 * reflection, with values converted as Float.
 */
package com.apptimize;

import android.view.View;

/** Opacity of views. */
class AlphaBindings {
    static void register(ViewRegistry registry) {
        registry.registerAndBind(ViewProperty.create("alpha", new TypeConverters(Float.class),
                TypeConverters.forClass(Float.class),
                ReflectivePropertyAccessor.create(View.class, float.class, "alpha", "getAlpha", "setAlpha")));
    }
}
