/*
 * Holds one mutable id, which is read and written through two static accessors.
 */
package com.apptimize;

/** The device's identity: an id the device keeps across installs. */
public class DeviceIdentity {
    private String id;

    static String _access$000(DeviceIdentity identity) {
        return identity.id;
    }

    /**
     * Returns the id it stored, so a caller can assign the value and use it in one expression.
     */
    static String _access$002(DeviceIdentity identity, String id) {
        identity.id = id;
        return id;
    }
}
