/*
 * Registers and binds two int colour properties of TextView, textColor and hintTextColor, read
 * through the current-colour getters and written through the matching setters by reflection.
 */
package com.apptimize;

import android.widget.TextView;

/** Colours (ARGB ints) of text views. */
class ColorBindings {
    static void register(ViewRegistry registry) {
        // Integer converters are used because the accessor's value type is the primitive int,
        // which is boxed as Integer.
        registry.registerAndBind(ViewProperty.create("textColor", new TypeConverters(Integer.class),
                TypeConverters.forClass(Integer.class),
                ReflectivePropertyAccessor.create(TextView.class, int.class, "textColor", "getCurrentTextColor", "setTextColor")));
        registry.registerAndBind(ViewProperty.create("hintTextColor", new TypeConverters(Integer.class),
                TypeConverters.forClass(Integer.class),
                ReflectivePropertyAccessor.create(TextView.class, int.class, "hintTextColor", "getCurrentHintTextColor",
                        "setHintTextColor")));
    }
}
