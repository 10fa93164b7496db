/*
 * Registers a textSize property for TextView whose numbers are scaled by the display's scaled
 * density. The property is reached through the two-argument setTextSize setter.
 */
package com.apptimize;

import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Method;

/** Text size of text views, in scaled pixels of the app's display (the unit layouts give it in). */
class ResourceBindings {
    static void register(ViewRegistry registry, Resources resources) {
        registry.registerAndBind(ViewProperty.create("textSize", new TypeConverters(Number.class),
                DensityScaler.forScaledDensity(resources),
                new PropertyAccessor<Number, TextView>() {
                    @Override
                    public Class<TextView> getValueClass() {
                        return TextView.class;
                    }

                    @Override
                    public Method getSetter() throws NoSuchMethodException {
                        // The hooked setter is the unit-taking overload, so calls that pass an
                        // explicit unit also trigger re-binding.
                        return TextView.class.getMethod("setTextSize", int.class, float.class);
                    }

                    @Override
                    public void set(TextView view, Number pixels) {
                        if (pixels != null) {
                            // Written in pixels (COMPLEX_UNIT_PX) because the value has already
                            // been converted by the scaler. A null value leaves the size
                            // unchanged.
                            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels.floatValue());
                        }
                    }

                    @Override
                    public Number get(TextView view) {
                        // getTextSize returns pixels, the same unit that set writes in.
                        return view.getTextSize();
                    }
                }));
    }
}
