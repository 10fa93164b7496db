/*
 * Collects named reflective methods for a target, then binds them into a VariantRecord registered
 * with the client config under a class name that defaults to the target's runtime class.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodBinderBuilder {

    private Lifecycle target;
    private Map<String, Method> methods;
    private String className;

    public MethodBinderBuilder(Lifecycle target) {
        this.target = target;
        this.className = target.getClass().getName();
        this.methods = new HashMap<>();
    }

    public MethodBinderBuilder setName(String name) {
        this.className = name;
        return this;
    }

    public MethodBinderBuilder addMethod(String name, Method method) {
        // setAccessible lets non-public methods be invoked later; a repeated name replaces the
        // earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public VariantRecord bind(ClientConfig config) {
        VariantRecord record = new VariantRecord(target, config, className, methods);
        // The record is registered under whatever name is current at bind time.
        config.register(className, record);
        return record;
    }

}
