/*
 * Holds a Date and a label fixed at construction and returns the same references from its getters.
 */
package com.apptimize;

import java.util.Date;

public class CacheEntry {
    private final Date date;
    private final String label;

    CacheEntry(final Date date, final String label) {
        this.date = date;
        this.label = label;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }
}
