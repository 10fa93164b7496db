/*
 * Draws one random id per instance from SecureRandom. Masking with Integer.MAX_VALUE clears the
 * sign bit, so the id lies between 0 and 2147483647.
 */
package com.apptimize;

import java.security.SecureRandom;

/**
 * Metadata of the library's run in this process: a session id drawn when the context is made.
 */
public class SessionMetadata {
    private final int sessionId = new SecureRandom().nextInt() & Integer.MAX_VALUE;

    public int getSessionId() {
        return sessionId;
    }
}
