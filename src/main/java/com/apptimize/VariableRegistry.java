/*
 * Process-wide static registry, guarded by the class lock, that maps a variable name to the
 * variables of distinct types declared under it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every variable the app has declared, by name (one per name and type).
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> vars = new HashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar<?> var) {
        List<ApptimizeVar> list = vars.get(var.name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            vars.put(var.name, list);
        }
        for (ApptimizeVar known : list) {
            // Types are compared as strings, so two null types count as equal. The first variable
            // registered for a name and type stays and a later one is dropped, e.g. registering an
            // int "x" twice keeps only the first.
            if (String.valueOf(known.type).equals(String.valueOf(var.type))) {
                return;
            }
        }
        list.add(var);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // The lists are copied too, so callers can iterate the result without the lock while other
        // threads register.
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> e : vars.entrySet()) {
            copy.put(e.getKey(), new ArrayList<ApptimizeVar>(e.getValue()));
        }
        return copy;
    }
}
