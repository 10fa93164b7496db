/*
 * The map is kept as given, not copied, so changes the caller makes later are visible through
 * getVersion.
 */
package com.apptimize;

import java.util.Map;

/** Version-valued properties of the app and device (name to version), offered to version rules. */
public class VersionInfo {
    private final Map<String, String> versions;

    public VersionInfo(Map<String, String> versions) {
        this.versions = versions;
    }

    Map<String, String> getVersion() {
        return versions;
    }
}
