/*
 * Collects a version number, a set of ids and a list of value records through chainable setters,
 * then passes itself to the ItemsRecord constructor, which reads the fields back through the
 * static getters below.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class ItemsBuilder<T extends ItemsBuilder<T>> extends RecordBuilder<T, ItemsRecord> {
    private int version;
    private Set<Long> ids;
    private List<ValueRecord> items;

    public ItemsBuilder(RecordType config) {
        super(config);
    }

    public T setVersion(int version) {
        this.version = version;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setItems(List<ValueRecord> items) {
        this.items = items;
        return self();
    }

    @Override
    public ItemsRecord build() {
        return new ItemsRecord(this);
    }

    /**
     * Package-level static accessors let the record read private builder fields without public
     * getters; a field never set reads as 0 or null.
     */
    static int getVersion(ItemsBuilder<?> builder) {
        return builder.version;
    }

    static Set<Long> getIds(ItemsBuilder<?> builder) {
        return builder.ids;
    }

    static List<ValueRecord> getItems(ItemsBuilder<?> builder) {
        return builder.items;
    }
}
