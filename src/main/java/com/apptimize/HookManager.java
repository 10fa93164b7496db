/*
 * Keeps a static table from methods to their hooks, guarded by the class lock. addHook and
 * addHookOnce fill the table. onCall, invoked by the engine, marks the engine attached and runs
 * the method's hooks outside the lock. hasPending tells whether hooks are registered but no call
 * has been reported yet.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table of the hooks put on methods. A method-hooking engine reports each call of a hooked method
 * through {@link #onCall}; until one is attached, the hooks wait in the table.
 */
class HookManager {
    /** Runs before a hooked method, with the object it is called on and its arguments. */
    interface Hook {
        void beforeCall(Object target, Object[] args);
    }

    /**
     * Each list keeps insertion order, so hooks run in the order they were added.
     */
    private static final Map<Method, List<Hook>> hooks = new HashMap<Method, List<Hook>>();
    /**
     * Set by the first onCall and never cleared.
     */
    private static boolean engineAttached;

    static synchronized void addHook(Method method, Hook hook) {
        List<Hook> list = hooks.get(method);
        if (list == null) {
            list = new ArrayList<Hook>();
            hooks.put(method, list);
        }
        list.add(hook);
    }

    /** Adds the hook unless a hook of the same class is already on the method. */
    static synchronized void addHookOnce(Method method, Hook hook) {
        List<Hook> list = hooks.get(method);
        if (list != null) {
            for (Hook existing : list) {
                // The class compare is exact: a subclass of an existing hook's class is still
                // added, and anonymous hooks from different places count as different classes.
                if (existing.getClass() == hook.getClass()) {
                    return;
                }
            }
        }
        addHook(method, hook);
    }

    /** Called by the hooking engine before a hooked method runs. */
    static void onCall(Method method, Object target, Object[] args) {
        List<Hook> list;
        synchronized (HookManager.class) {
            engineAttached = true;
            list = hooks.get(method);
            // The copy lets hooks run without the lock, and lets a hook add hooks without
            // disturbing this iteration.
            list = list == null ? null : new ArrayList<Hook>(list);
        }
        if (list != null) {
            for (Hook hook : list) {
                hook.beforeCall(target, args);
            }
        }
    }

    static synchronized boolean isReady() {
        return engineAttached;
    }

    /** True while hooks wait for an engine to report calls. */
    static synchronized boolean hasPending() {
        return !engineAttached && !hooks.isEmpty();
    }
}
