/*
 * Registers two bound properties, layoutWidth and layoutHeight, from one anonymous accessor class.
 * The loop flag switches that class between the width and height fields. Each accessor reads the
 * value from the view's current LayoutParams. It writes by changing that object in place and
 * passing it back through setLayoutParams, the method named as its setter.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/** Width and height that views ask of their parent (pixels, or the LayoutParams constants). */
class LayoutBindings {
    /** Integer property of a view set through another method than a plain setter; hooked on that method. */
    abstract static class IntAccessor implements PropertyAccessor<Integer, View> {
        private final String setter;
        private final Class<?>[] parameters;

        IntAccessor(String setter, Class<?>... parameters) {
            this.setter = setter;
            this.parameters = parameters;
        }

        @Override
        public Class<View> getValueClass() {
            return View.class;
        }

        @Override
        public Method getSetter() throws NoSuchMethodException {
            // Looked up as a public method of View, so a name or parameter list that View does not
            // expose publicly throws NoSuchMethodException.
            return View.class.getMethod(setter, parameters);
        }
    }

    static void register(ViewRegistry registry) {
        // The loop variable is final so each anonymous accessor captures its own copy: true on the
        // width pass, false on the height pass.
        for (final boolean width : new boolean[]{true, false}) {
            registry.registerAndBind(ViewProperty.create(width ? "layoutWidth" : "layoutHeight",
                    new TypeConverters(Integer.class), TypeConverters.forClass(Integer.class),
                    new IntAccessor("setLayoutParams", ViewGroup.LayoutParams.class) {
                        @Override
                        public void set(View view, Integer value) {
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            // A view that has no LayoutParams yet, or a null value, leaves the
                            // view untouched.
                            if (params != null && value != null) {
                                if (width) {
                                    params.width = value;
                                } else {
                                    params.height = value;
                                }
                                // Handing the same object back through setLayoutParams is what
                                // makes the view request a new layout; setting the field alone
                                // would not.
                                view.setLayoutParams(params);
                            }
                        }

                        @Override
                        public Integer get(View view) {
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            return params == null ? null : (width ? params.width : params.height);
                        }
                    }));
        }
    }
}
