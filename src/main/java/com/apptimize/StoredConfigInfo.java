/*
 * An immutable pair of an id and a pending data string, set once by the package-private
 * constructor and only read after that.
 */
package com.apptimize;

/** What was saved with the current config: the key of the library that saved it and the data to send on. */
public class StoredConfigInfo {
    private final String id;
    private final String pendingData;

    StoredConfigInfo(String id, String pendingData) {
        this.id = id;
        this.pendingData = pendingData;
    }

    public String getId() {
        return id;
    }

    public String getPendingData() {
        return pendingData;
    }
}
