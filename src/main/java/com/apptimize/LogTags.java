/*
 * The tags are the simple names of FetchCallback and OffsetsJson, fixed when the class loads.
 */
package com.apptimize;

/** Log tags shared by classes that have none of their own. */
class LogTags {
    static final String fetch = FetchCallback.class.getSimpleName();
    static final String json = OffsetsJson.class.getSimpleName();
}
