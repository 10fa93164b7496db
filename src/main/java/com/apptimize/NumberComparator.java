/*
 * Compares two Numbers by value across boxed types, never by equals on the boxes.
 */
package com.apptimize;

final class NumberComparator {
    private NumberComparator() {
    }

    // Equal in value whatever the boxed type (1 == 1L == 1.0)
    static boolean equal(Number a, Number b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            // Any floating operand moves the comparison to doubles; Double.compare treats NaN as
            // equal to NaN and 0.0 as unequal to -0.0.
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
        // For integral types, 3 (Integer) and 3L (Long) both give longValue 3 and are equal.
        return a.longValue() == b.longValue();
    }
}
