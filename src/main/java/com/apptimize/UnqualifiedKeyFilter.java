/*
 * Accepts a map entry only when getUnqualifiedKey returns null for its key.
 */
package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements EntryFilter {

    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        return (StorageKeys.qualifier.getUnqualifiedKey(entry.getKey()) == null);
    }
}
