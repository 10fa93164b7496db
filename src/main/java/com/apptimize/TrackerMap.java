/*
 * Holds, per root owner key, one root ViewNode and one list of NodeDescriptor objects in two
 * parallel maps guarded by the instance lock. With weak keys, both maps drop an owner's entries
 * once the key object is garbage-collected; otherwise entries stay until remove is called.
 * allTrackers and keys hand back copies, so callers can iterate them without holding the lock
 * while other threads put or remove.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Root owners (activities, views, objects) with their root trackers and descriptor lists. */
class TrackerMap<K> {
    private final Map<K, ViewNode> trackers;
    private final Map<K, List<NodeDescriptor>> nodes;

    TrackerMap(boolean weakKeys) {
        trackers = weakKeys ? new WeakHashMap<K, ViewNode>() : new HashMap<K, ViewNode>();
        nodes = weakKeys ? new WeakHashMap<K, List<NodeDescriptor>>() : new HashMap<K, List<NodeDescriptor>>();
    }

    synchronized ViewNode getTracker(K key) {
        return trackers.get(key);
    }

    synchronized void putTracker(K key, ViewNode tracker) {
        trackers.put(key, tracker);
    }

    synchronized List<NodeDescriptor> getNodes(K key) {
        return nodes.get(key);
    }

    synchronized void putNodes(K key, List<NodeDescriptor> list) {
        nodes.put(key, list);
    }

    synchronized void remove(K key) {
        trackers.remove(key);
        nodes.remove(key);
    }

    synchronized Collection<ViewNode> allTrackers() {
        return new ArrayList<ViewNode>(trackers.values());
    }

    /**
     * Only owners that have a tracker appear here; an owner that has only a descriptor list is not
     * listed.
     */
    synchronized Set<K> keys() {
        return new HashSet<K>(trackers.keySet());
    }
}
