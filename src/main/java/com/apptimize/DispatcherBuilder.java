/*
 * Collects Methods by name for one target, making each accessible, and passes the target, the map
 * and a ClientConfig to a MethodDispatcher.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a MethodDispatcher over a component's named methods.
 */
public class DispatcherBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    public DispatcherBuilder(Object target) {
        this.target = target;
    }

    public DispatcherBuilder addMethod(String name, Method method) {
        // setAccessible lets private or package-private methods be invoked by reflection; a second
        // method added under the same name replaces the first.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public MethodDispatcher build(ClientConfig config) {
        return new MethodDispatcher(target, config, methods);
    }
}
