/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.apptimize;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
