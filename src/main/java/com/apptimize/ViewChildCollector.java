/*
 * Builds bindings for the direct children of a tracked view group, asking the ViewBinder to filter
 * and bind each child. Before each pass it probes the first child's layout params class by
 * reflection for two declared fields. It records the results in static flags that every instance
 * shares. When the first field is absent no children are bound, and when the second is present
 * each child's index comes from a layout params field instead of its position. Failures on one
 * child are logged and skipped so the rest still bind.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewTracker {
    private static final String tag;

    /**
     * Null until a group with children has been probed; null counts as missing, so an early empty
     * group yields no bindings.
     */
    private static Boolean primaryFieldMissing;
    /**
     * Starts true and is replaced only by a probe, so every instance reads the most recent result.
     */
    private static Boolean indexFieldPresent;

    private ViewBinder viewFilter;

    public ViewChildCollector(View view, BindingCallback bindingCallback, Integer index, ViewBinder viewFilter) {
        super(view, bindingCallback, index, viewFilter);
        this.viewFilter = viewFilter;
    }

    @Override
    protected List<BaseBinding> collectChildren() {
        boolean debug = ViewBinder.enabled;

        final List<BaseBinding> list = new ArrayList<BaseBinding>();

        final View view = (View) getViewRef().get();
        // A null view, or one that is not a ViewGroup, yields an empty list.
        if (view != null && view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            // The static flags are rewritten here for each group with children; a childless group
            // leaves the previous group's result in place.
            checkLayoutFields(viewGroup);

            if (!isPrimaryFieldPresent()) {
                return list;
            }

            final int childCount = viewGroup.getChildCount();
            ViewGroup.LayoutParams layoutParams = null;
            for (int i = 0; i < childCount; i++) {
                try {
                    final View child = viewGroup.getChildAt(i);
                    // In debug mode the filter is bypassed, but the loop stops after index 0, so
                    // at most one child is bound.
                    if (viewFilter.isSupported(child) || debug) {
                        int index = i;
                        if (indexFieldPresent) {
                            // Take the child's index from a field of its layout params.
                            layoutParams = child.getLayoutParams();
                            Field indexField = layoutParams.getClass().getDeclaredField(decodedStrings[4]);
                            indexField.setAccessible(true);
                            // Replaces the position i with the value the child's own layout params
                            // carry, read separately for each child.
                            index = indexField.getInt(layoutParams);
                        }

                        list.add(viewFilter.bind(child, this, index));
                    }
                } catch (Exception e) {
                    // layoutParams is not reset per child, so the message names the last params
                    // class read, or decodedStrings[3] when none has been read.
                    Logger.logWarningWithError(
                            tag,
                            decodedStrings[5]  + i + decodedStrings[6] + childCount + " " + (layoutParams == null ? decodedStrings[3] : layoutParams.getClass().getName()),
                            e);
                }

                if (debug) {
                    break;
                }
            }
        }

        return list;
    }

    private void checkLayoutFields(ViewGroup viewGroup) {
        if (viewGroup.getChildCount() > 0) {

            try {
                // getDeclaredField sees only fields declared on that exact class, not inherited
                // ones, and only the first child is checked for the whole group.
                viewGroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(decodedStrings[1]);
                primaryFieldMissing = false;
            } catch (Exception e) {
                primaryFieldMissing = true;
                Logger.logWarningAlways(tag, decodedStrings[0]);
            }

            try {
                viewGroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(decodedStrings[2]);
                indexFieldPresent = true;
            } catch (Exception e) {
                indexFieldPresent = false;
            }
        }
    }

    private boolean isPrimaryFieldPresent() {
        return primaryFieldMissing != null && !primaryFieldMissing;
    }

    static {
        tag = ViewChildCollector.class.getSimpleName();

        primaryFieldMissing = null;
        indexFieldPresent = true;
    }
    private static final String[] decodedStrings;
    static {
        // XOR-decodes the string table with a five-character key.
        final String[] encodedStrings = { "", "", "", "", "", "", "" };
        final String[] strings = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            final char[] charArray = encodedStrings[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                int xorKey;
                switch (position % 5) {
                    case 0: {
                        xorKey = 96;
                        break;
                    }
                    case 1: {
                        xorKey = 121;
                        break;
                    }
                    case 2: {
                        xorKey = 30;
                        break;
                    }
                    case 3: {
                        xorKey = 108;
                        break;
                    }
                    default: {
                        xorKey = 27;
                        break;
                    }
                }
                charArray[position] = (char)(charArray[position] ^ xorKey);
            }
            strings[index] = new String(charArray).intern();
        }
        decodedStrings = strings;
    }
}
