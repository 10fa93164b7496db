/*
 * Wraps one bound component for cross-process sync. Local calls are reported through ClientConfig
 * with the version they produced, and calls reported by other processes are replayed by method
 * name through reflection. Updates and flushes are announced through ClientConfig. The semaphore
 * starts with no permits, so a thread that acquires it waits until a release.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * A component bound by MethodBinderBuilder: it reports its calls and versions to the other processes and replays
 * their calls on its own state.
 */
public class VariantRecord {
    static final String TAG = VariantRecord.class.getSimpleName();

    private final Lifecycle target;
    private final ClientConfig config;
    private final String name;
    private final Map<String, Method> methods;
    private final Semaphore lock = new Semaphore(0);

    VariantRecord(Lifecycle target, ClientConfig config, String name, Map<String, Method> methods) {
        this.target = target;
        this.config = config;
        this.name = name;
        this.methods = methods;
    }

    Lifecycle getTarget() {
        return target;
    }

    /**
     * Released once for each report the service has handled.
     */
    Semaphore getLock() {
        return lock;
    }

    /**
     * Reports a call this process made on the component, with the version it led to.
     */
    public void invoke(String method, long version, Object... args) {
        config.report(name, method, version, args);
    }

    /**
     * Replays a reported call on this process's component and returns the version it leads to.
     */
    public long hash(String method, Object[] args) {
        // An unknown method name is skipped, and a failing call is logged rather than thrown.
        // Either way the component's current version is returned, so the caller can still compare
        // versions.
        Method m = methods.get(method);
        if (m != null) {
            try {
                m.invoke(target, args);
            } catch (Exception ex) {
                Logger.logErrorWithError(TAG, method, ex);
            }
        }
        return target.getVersion();
    }

    /**
     * The component's state changed: processes holding another version reload theirs.
     */
    public void onUpdated(long version) {
        config.notifyUpdate(name, version);
    }

    /**
     * The component saved its state: the version is broadcast, and kept by the service for processes that come later.
     */
    public void onFlushed(long version) {
        // Only the version is passed; the component name is not part of the broadcast.
        config.broadcast(version);
    }
}
