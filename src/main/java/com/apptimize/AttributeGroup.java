/*
 * Named attribute groups, each mapping to a lowercase dotted key prefix.
 */
package com.apptimize;

// Attribute namespace: keys of a group are stored with the group's prefix.
public enum AttributeGroup {
    USER, INITIAL, PROVIDED, ENROLLMENT_COUNTS, DEVICE, PILOT, CUSTOMER, SESSION;

    // Legacy unprefixed attributes were user attributes
    public static final AttributeGroup DEFAULT = USER;

    public String getPrefix() {
        // Locale.US keeps the lowercasing the same on every device: ENROLLMENT_COUNTS gives
        // "enrollment_counts.".
        return name().toLowerCase(java.util.Locale.US) + ".";
    }

    // The key without this group's prefix, or null if the key is not in this group
    public String getUnqualifiedKey(String key) {
        // For USER, "user.age" gives "age" and "device.os" gives null.
        return key.startsWith(getPrefix()) ? key.substring(getPrefix().length()) : null;
    }
}
