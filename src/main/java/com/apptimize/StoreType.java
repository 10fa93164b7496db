/*
 * A plain enum with no fields, whose constants tag what kind of failure or value is being
 * reported.
 */
package com.apptimize;

/**
 * Categories of the library's error reports, counters and stored diagnostic values.
 */
public enum StoreType {
    JSON,
    CONFIG_ERROR,
    DUPLICATE,
    SETTINGS_SAVE,
    CERTIFICATE,
    HOOK_INSTALL,
    OPTIONAL_FEATURE,
    SWITCHABLE_CONTAINER,
    REMOTE_CONFIG,
    USER_KEY,
    C,
    D,
    ANR
}
