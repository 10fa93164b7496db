package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The variant names of each experiment in the config, for targeting; a change makes ExperimentManager refresh. */
public class PendingStore {
    private final VersionInfo state;
    private final List<PendingStoreListener> listeners = new ArrayList<>();
    private Map<String, Set<String>> variantSets = new HashMap<>();

    public PendingStore(VersionInfo state) {
        this.state = state;
    }

    synchronized void addListener(PendingStoreListener listener) {
        listeners.add(listener);
    }

    VersionInfo getState() {
        return state;
    }

    synchronized Map<String, Set<String>> getVariantSets() {
        return variantSets;
    }

    Observer getProvider() {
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
        Map<String, Set<String>> sets = new HashMap<>();
        for (SessionEvent variant : update.getVariants()) {
            Set<String> names = sets.get(variant.getName());
            if (names == null) {
                names = new HashSet<>();
                sets.put(variant.getName(), names);
            }
            names.add(variant.getType());
        }
        List<PendingStoreListener> toTell;
        synchronized (this) {
            if (sets.equals(variantSets)) {
                return;
            }
            variantSets = sets;
            toTell = new ArrayList<>(listeners);
        }
        for (PendingStoreListener listener : toTell) {
            listener.onChanged();
        }
    }
}
