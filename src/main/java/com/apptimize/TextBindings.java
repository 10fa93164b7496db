/*
 * Registers the text and hint of TextView as CharSequence properties, each read and written by
 * reflection through its getter and setter, with the same converter setup as the size bindings.
 */
package com.apptimize;

import android.widget.TextView;

/** Text properties of text views. */
class TextBindings {
    static void register(ViewRegistry registry) {
        registry.registerAndBind(ViewProperty.create("text", new TypeConverters(CharSequence.class),
                TypeConverters.forClass(CharSequence.class),
                ReflectivePropertyAccessor.create(TextView.class, CharSequence.class, "text", "getText", "setText")));
        registry.registerAndBind(ViewProperty.create("hint", new TypeConverters(CharSequence.class),
                TypeConverters.forClass(CharSequence.class),
                ReflectivePropertyAccessor.create(TextView.class, CharSequence.class, "hint", "getHint", "setHint")));
    }
}
