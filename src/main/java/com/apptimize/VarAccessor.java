/*
 * Static, non-instantiable accessors that read ApptimizeVar's package fields. getName does not
 * return the raw name: it passes the name through StringFormatter.scopedKey with an empty string
 * and null, and VariableReporter compares that result with config value keys.
 */
package com.apptimize;

final class VarAccessor {
    private VarAccessor() {
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getName(ApptimizeVar<?> var) {
        return StringFormatter.scopedKey("", null, var.name);
    }

    static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }
}
