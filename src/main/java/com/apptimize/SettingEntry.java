package com.apptimize;

/**
 * A setting registered in PersistentSettings with the parser of its stored form.
 */
class SettingEntry<T> {
    private SettingParser<T> store;
    private Setting<T> setter;

    SettingParser<T> getStore() {
        return store;
    }

    void setStore(SettingParser<T> store) {
        this.store = store;
    }

    Setting<T> getSetter() {
        return setter;
    }

    void setSetter(Setting<T> setter) {
        this.setter = setter;
    }
}
