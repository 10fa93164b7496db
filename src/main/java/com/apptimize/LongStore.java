/*
 * Turns a stored string into a Long with Long.parseLong.
 */
package com.apptimize;

class LongStore implements SettingParser<Long> {
    @Override
    public Long parse(String stored) {
        // Non-numeric or null input throws NumberFormatException to the caller.
        return Long.parseLong(stored);
    }
}
