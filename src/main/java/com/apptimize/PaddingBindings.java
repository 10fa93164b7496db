/*
 * Registers four integer view properties, one per padding side. Each setter reads the current
 * padding, replaces one side and writes all four back, and each getter returns one side.
 */
package com.apptimize;

import android.view.View;

/** Padding of views (pixels), one property per side. */
class PaddingBindings {
    /**
     * The order must stay left, top, right, bottom, matching both read() and the setPadding
     * arguments.
     */
    private static final String[] SIDES = {"paddingLeft", "paddingTop", "paddingRight", "paddingBottom"};

    static void register(ViewRegistry registry) {
        for (int i = 0; i < SIDES.length; i++) {
            final int side = i;
            registry.registerAndBind(ViewProperty.create(SIDES[side], new TypeConverters(Integer.class),
                    TypeConverters.forClass(Integer.class),
                    new LayoutBindings.IntAccessor("setPadding", int.class, int.class, int.class, int.class) {
                        @Override
                        public void set(View view, Integer value) {
                            // A null value leaves the padding unchanged.
                            if (value != null) {
                                int[] padding = read(view);
                                // With padding 8,8,8,8 and side 2 (paddingRight) set to 0,
                                // setPadding gets 8,8,0,8.
                                padding[side] = value;
                                view.setPadding(padding[0], padding[1], padding[2], padding[3]);
                            }
                        }

                        @Override
                        public Integer get(View view) {
                            // Unlike margins, padding always exists, so the getter never returns
                            // null.
                            return read(view)[side];
                        }
                    }));
        }
    }

    private static int[] read(View view) {
        return new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
    }
}
