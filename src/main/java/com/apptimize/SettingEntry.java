/*
 * Holds a setting and the parser of its stored string as two plain mutable fields, with no checks
 * on either.
 */
package com.apptimize;

/**
 * A setting registered in PersistentSettings with the parser of its stored form.
 */
class SettingEntry<T> {
    private SettingParser<T> parser;
    private Setting<T> setting;

    /**
     * Returns the parser, not the setting, whatever the name says.
     */
    SettingParser<T> getStore() {
        return parser;
    }

    void setStore(SettingParser<T> parser) {
        this.parser = parser;
    }

    Setting<T> getSetter() {
        return setting;
    }

    void setSetter(Setting<T> setting) {
        this.setting = setting;
    }
}
