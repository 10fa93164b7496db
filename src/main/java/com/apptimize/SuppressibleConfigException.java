/*
 * A ConfigException subtype that carries only a message, so callers can catch it separately.
 */
package com.apptimize;

public class SuppressibleConfigException extends ConfigException {
    public SuppressibleConfigException(String message) {
        super(message);
    }
}
