/*
 * Keeps, for each name, the set of variant ids found in the latest ConfigUpdate, and tells
 * listeners when that set changes. getProvider() supplies the Observer that feeds it: each
 * ConfigUpdate is walked with a VariantCollector, the variants are grouped by name, and the new
 * map replaces the old. Listeners run outside the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The variant ids of each experiment (by name) in the config, for targeting; a change makes ExperimentManager refresh. */
public class PendingStore {
    private final VersionInfo versionInfo;
    private final List<PendingStoreListener> listeners = new ArrayList<>();
    /**
     * In the code here this map is only ever replaced, never modified, so callers of
     * getVariantSets see a whole snapshot.
     */
    private Map<String, Set<String>> variantSets = new HashMap<>();

    public PendingStore(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    synchronized void addListener(PendingStoreListener listener) {
        listeners.add(listener);
    }

    VersionInfo getState() {
        return versionInfo;
    }

    synchronized Map<String, Set<String>> getVariantSets() {
        return variantSets;
    }

    Observer getProvider() {
        // Each call returns a new Observer, and updates that are not ConfigUpdates are ignored.
        return new Observer() {
            @Override
            public void onUpdate(MetaData update) {
                if (update instanceof ConfigUpdate) {
                    setVariantSets((ConfigUpdate) update);
                }
            }
        };
    }

    private void setVariantSets(ConfigUpdate update) {
        List<SessionEvent> variants = new ArrayList<>();
        update.accept(new EventFilter(new SinkPipeline.HandlerSource(new VariantCollector(update, variants))));
        Map<String, Set<String>> sets = new HashMap<>();
        for (SessionEvent variant : variants) {
            // Variants with the same name share one set, so two variants of one name with
            // timestamps 5 and 7 give {"5", "7"}.
            Set<String> ids = sets.get(variant.getName());
            if (ids == null) {
                ids = new HashSet<>();
                sets.put(variant.getName(), ids);
            }
            ids.add(String.valueOf(variant.getTimestampMillis()));
        }
        List<PendingStoreListener> toTell;
        synchronized (this) {
            // A config that yields the same sets notifies no one.
            if (sets.equals(variantSets)) {
                return;
            }
            variantSets = sets;
            // Listeners are copied under the lock and called after it is released, so a listener
            // can call back into the store's synchronized methods, and listeners added meanwhile
            // do not change this round.
            toTell = new ArrayList<>(listeners);
        }
        for (PendingStoreListener listener : toTell) {
            listener.onChanged();
        }
    }
}
