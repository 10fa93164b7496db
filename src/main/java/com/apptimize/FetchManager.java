/*
 * fetch starts one client request per event URL, and all requests share one FetchCallback whose
 * countdown starts at the number of URLs. Results reach a concurrent map through storeFetched and
 * are read back with getFetched, and schedule runs tasks on the injected executor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/** Fetches, per event name, the set of user ids a URL lists, and keeps the sets. */
class FetchManager {
    private final NetworkClient client;
    private final Executor executor;
    private final Map<String, Set<String>> fetched = new ConcurrentHashMap<String, Set<String>>();

    FetchManager(NetworkClient client, Executor executor) {
        this.client = client;
        this.executor = executor;
    }

    /**
     * Fetches each event's URL; done runs on the executor once every fetch has ended as the policy counts them.
     */
    void fetch(Map<String, String> urlsByEvent, Runnable done, FailurePolicy policy) {
        FetchCallback callback = new FetchCallback(this, new AtomicInteger(urlsByEvent.size()), done, policy);
        for (Map.Entry<String, String> entry : urlsByEvent.entrySet()) {
            client.fetchIds(entry.getValue(), entry.getKey(), callback);
        }
    }

    void storeFetched(String eventName, Set<String> userIds) {
        // A later result for the same event replaces the earlier one. The stored set is an
        // unmodifiable view, and a null name or null set throws NullPointerException.
        fetched.put(eventName, Collections.unmodifiableSet(userIds));
    }

    Set<String> getFetched(String eventName) {
        // Returns null when nothing has been stored under the name.
        return fetched.get(eventName);
    }

    void schedule(Runnable task) {
        executor.execute(task);
    }
}
