package com.apptimize;

import java.io.IOException;

/**
 * IOException subclass thrown by the SDK
 */
public class SdkIOException extends IOException {
    public SdkIOException(final String detailMessage) {
        super(detailMessage);
    }
}
