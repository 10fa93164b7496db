/*
 * Static helper with no instances.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/** Reads the stored config record of a service as a result with no experiments (its update holds none). */
final class ConfigLoader {
    private ConfigLoader() {
    }

    static ConfigSnapshot load(final DatabaseHelper service, ApptimizeContext context) {
        // The StateStore is built over an anonymous ServiceHolder that always returns the given
        // helper, with false as its third argument, and is used only to read its record.
        UserProfile meta = new StateStore(new ServiceHolder() {
            @Override
            public DatabaseHelper getService() {
                return service;
            }
        }, context, false).getRecord();
        // With no stored record the result is null, not an empty snapshot.
        if (meta == null) {
            return null;
        }
        // Every collection is new and empty, so each value, id or key lookup on this snapshot
        // finds nothing, and the payload list is the shared immutable empty list.
        return new ConfigSnapshot(meta, new HashMap<String, StoredValue>(), new HashMap<String, StoredValue>(), new HashMap<String, Long>(),
                new HashSet<Long>(), new HashSet<String>(), Collections.<BuildInfo>emptyList());
    }
}
