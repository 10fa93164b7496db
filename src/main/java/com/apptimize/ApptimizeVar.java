/*
 * A typed variable that registers itself when constructed. value() reads Apptimize.runtime under
 * Apptimize.lock and returns the default when the name is blocked or no runtime exists.
 */
package com.apptimize;

/**
 * A dynamic variable: its value comes from the running config, else its default.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        // Called last, so every field is already set when the registry sees this object.
        VariableRegistry.register(this);
    }

    public T value() {
        return value(null);
    }

    public T value(ApptimizeOptions options) {
        synchronized (Apptimize.lock) {
            if (Apptimize.blocked(name) || Apptimize.runtime == null) {
                return defaultValue;
            }
            return Apptimize.runtime.getValue(this);
        }
    }
}
