package com.apptimize;

import android.view.View;
import android.widget.TextView;

/** Minimum sizes (pixels) of views and the horizontal text scale of text views. */
class SizeBindings {
    static void register(ViewRegistry registry) {
        // Each accessor's primitive type matches the boxed type of both converters: int with
        // Integer here, and float with Float below.
        registry.registerAndBind(ViewProperty.create("minimumWidth", new TypeConverters(Integer.class),
                TypeConverters.forClass(Integer.class),
                ReflectivePropertyAccessor.create(View.class, int.class, "minimumWidth", "getMinimumWidth", "setMinimumWidth")));
        registry.registerAndBind(ViewProperty.create("minimumHeight", new TypeConverters(Integer.class),
                TypeConverters.forClass(Integer.class),
                ReflectivePropertyAccessor.create(View.class, int.class, "minimumHeight", "getMinimumHeight", "setMinimumHeight")));
        registry.registerAndBind(ViewProperty.create("textScaleX", new TypeConverters(Float.class),
                TypeConverters.forClass(Float.class),
                ReflectivePropertyAccessor.create(TextView.class, float.class, "textScaleX", "getTextScaleX", "setTextScaleX")));
    }
}
