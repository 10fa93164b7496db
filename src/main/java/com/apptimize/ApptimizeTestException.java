/*
 * A checked exception that carries only a message, with no cause.
 */
package com.apptimize;

/**
 * A test definition that cannot be used.
 */
public class ApptimizeTestException extends Exception {
    public ApptimizeTestException(String message) {
        super(message);
    }
}
