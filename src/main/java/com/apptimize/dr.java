package com.apptimize;

import java.security.SecureRandom;

/**
 * Metadata of the library's run in this process: a session id drawn when the context is made, and its start time.
 */
public class dr {
    private final int sessionId = new SecureRandom().nextInt() & Integer.MAX_VALUE;
    private final long startTime = System.currentTimeMillis();

    public int getSessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return startTime;
    }
}
