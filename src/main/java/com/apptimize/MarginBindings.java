/*
 * Registers four integer view properties, one per margin side, each with its own accessor. A
 * setter reads all four margins into an array ordered like SIDES, replaces one slot and writes all
 * four back, so the other sides keep their values. Views whose layout params are not
 * MarginLayoutParams are left alone.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/** Margins of views whose parent lays them out with margins (pixels), one property per side. */
class MarginBindings {
    /**
     * The order must stay left, top, right, bottom, because side indexes both this array and the
     * margin arrays built below.
     */
    private static final String[] SIDES = {"marginLeft", "marginTop", "marginRight", "marginBottom"};

    static void register(ViewRegistry registry) {
        for (int i = 0; i < SIDES.length; i++) {
            // The anonymous accessor captures this per-iteration copy, so each property keeps its
            // own side.
            final int side = i;
            registry.registerAndBind(ViewProperty.create(SIDES[side], new TypeConverters(Integer.class),
                    TypeConverters.forClass(Integer.class),
                    new LayoutBindings.IntAccessor("setLayoutParams", ViewGroup.LayoutParams.class) {
                        @Override
                        public void set(View view, Integer value) {
                            // A null value, or layout params without margins, makes the setter a
                            // no-op.
                            if (value != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                                int[] margins = {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
                                // With margins 4,2,4,2 and side 1 (marginTop) set to 8, setMargins
                                // gets 4,8,4,2.
                                margins[side] = value;
                                params.setMargins(margins[0], margins[1], margins[2], margins[3]);
                                // Passing the params back through setLayoutParams, not only
                                // mutating them, makes the view request a new layout.
                                view.setLayoutParams(params);
                            }
                        }

                        @Override
                        public Integer get(View view) {
                            if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                                // Null means no margins apply to this view, which is not the same
                                // as a margin of 0.
                                return null;
                            }
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                            return new int[]{params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin}[side];
                        }
                    }));
        }
    }
}
