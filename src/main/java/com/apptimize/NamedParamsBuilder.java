/*
 * Gathers a name and a parameter map for a NamedParamsRecord, whose constructor reads both back
 * through the static getters below.
 */
package com.apptimize;

import java.util.Map;

public abstract class NamedParamsBuilder<T extends NamedParamsBuilder<T>> extends RecordBuilder<T, NamedParamsRecord> {
    private String name;
    private Map<String, Object> params;

    public NamedParamsBuilder(RecordType config) {
        super(config);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    /**
     * The map reference is stored as passed, so changes the caller makes to it before build() are
     * what the record constructor sees.
     */
    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public NamedParamsRecord build() {
        return new NamedParamsRecord(this);
    }

    static String getName(NamedParamsBuilder<?> builder) {
        return builder.name;
    }

    static Map<String, Object> getParams(NamedParamsBuilder<?> builder) {
        return builder.params;
    }
}
