/*
 * A holder for one constant attribute group, which cannot be instantiated.
 */
package com.apptimize;

final class StorageKeys {
    // Group whose keys are internal and left out of the unqualified view
    static final AttributeGroup qualifier = AttributeGroup.ENROLLMENT_COUNTS;

    private StorageKeys() {
    }
}
