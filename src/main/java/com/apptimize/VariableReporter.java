/*
 * An Observer that handles each ConfigUpdate and ignores other update types. It collects the names
 * of all declared variables through VarAccessor.getName, then logs at info level every stored
 * value key in the config's variants that is not among them.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Logs the variables of each config that the app has not declared. */
public class VariableReporter implements Observer {
    static final String TAG = VariableReporter.class.getSimpleName();

    @Override
    public void onUpdate(MetaData update) {
        if (!(update instanceof ConfigUpdate)) {
            return;
        }
        Set<String> declared = new HashSet<>();
        for (List<ApptimizeVar> vars : VariableRegistry.getAll().values()) {
            for (ApptimizeVar var : vars) {
                declared.add(VarAccessor.getName(var));
            }
        }
        for (SessionEvent variant : ((ConfigUpdate) update).getVariants()) {
            for (StringFormatter entry : variant.getEntries()) {
                // TestCall entries are stored values too but are left out of the check. A key
                // missing from several variants is logged once per occurrence.
                if (entry instanceof StoredValue && !(entry instanceof TestCall) && !declared.contains(((StoredValue) entry).getKey())) {
                    Logger.logInfo(TAG, StringFormatter.format(((StoredValue) entry).getKey()));
                }
            }
        }
    }
}
