package com.apptimize;

/**
 * Unchecked exception thrown by the SDK
 */
public class SdkRuntimeException extends RuntimeException {
    public SdkRuntimeException() {
    }

    public SdkRuntimeException(final String message) {
        super(message);
    }

    /**
     * Constructor with base exception
     * @param exception base exception
     */
    public SdkRuntimeException(final Throwable exception) {
        super(exception);
    }
}
