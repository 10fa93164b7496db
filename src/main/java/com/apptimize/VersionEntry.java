/*
 * A Setting stored under "experiment_last_version" that maps the owner's lastVersion, using any
 * negative value to mean no version.
 */
package com.apptimize;

/** Keeps the last uploaded version of ExperimentStateManager. */
class VersionEntry implements Setting<Long> {
    private final ExperimentStateManager owner;

    VersionEntry(ExperimentStateManager owner) {
        this.owner = owner;
    }

    @Override
    public String getKey() {
        return "experiment_last_version";
    }

    @Override
    public void apply(Long value) {
        // A missing stored value becomes -1, which isUnset then reports as unset.
        owner.lastVersion = value == null ? -1 : value;
    }

    @Override
    public boolean isUnset() {
        return owner.lastVersion < 0;
    }

    @Override
    public Long getValue() {
        return owner.lastVersion;
    }
}
