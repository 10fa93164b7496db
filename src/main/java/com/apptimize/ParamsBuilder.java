/*
 * Gathers a name, an EventType target and a parameter map, and on build() passes itself to the
 * ParamsRecord constructor, which pulls each field back through the static getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends RecordBuilder<T, ParamsRecord> {
    private String name;
    private EventType target;
    private Map<String, Object> params;

    public ParamsBuilder(RecordType config) {
        super(config);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setTarget(EventType target) {
        this.target = target;
        return self();
    }

    /**
     * The argument fills the params field as passed; a null map is stored as null.
     */
    public T setParams(Map<String, Object> parameters) {
        this.params = parameters;
        return self();
    }

    @Override
    public ParamsRecord build() {
        return new ParamsRecord(this);
    }

    static String getName(ParamsBuilder<?> builder) {
        return builder.name;
    }

    /**
     * Returns null when setTarget was never called.
     */
    static EventType getTarget(ParamsBuilder<?> builder) {
        return builder.target;
    }

    static Map<String, Object> getParams(ParamsBuilder<?> builder) {
        return builder.params;
    }
}
