/*
 * Runs a named method on the target by reflection when the config says this process is primary,
 * and otherwise passes the class name, method name and arguments to config.report. Failures are
 * logged, never thrown.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Runs a component's named methods in the primary process: here when this process is primary, otherwise the call is
 * reported to the service.
 */
public class MethodDispatcher {
    static final String TAG = MethodDispatcher.class.getSimpleName();

    private final Object target;
    private final ClientConfig config;
    private final Map<String, Method> methods;

    MethodDispatcher(Object target, ClientConfig config, Map<String, Method> methods) {
        this.target = target;
        this.config = config;
        this.methods = methods;
    }

    public void invoke(String method, Object... args) {
        if (!config.isPrimary()) {
            // In a non-primary process the method is never looked up or called here.
            config.report(target.getClass().getName(), method, 0, args);
            return;
        }
        Method m = methods.get(method);
        // A name that is not in the map is logged and ignored.
        if (m == null) {
            Logger.logError(TAG, method);
            return;
        }
        try {
            m.invoke(target, args);
        } catch (Exception ex) {
            // Exceptions the invoked method throws arrive wrapped in InvocationTargetException and
            // are logged here like lookup or access errors.
            Logger.logErrorWithError(TAG, method, ex);
        }
    }
}
