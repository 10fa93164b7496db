/*
 * Counts down a shared set of fetches: each success stores its event name and user ids through the
 * FetchManager, then decrements the shared AtomicInteger. Only the call that brings the counter to
 * zero schedules the completion callback, so several callbacks can share one counter. A failure
 * lowers the count, with a warning, only when the policy is WARN. Under any other policy a failed
 * fetch leaves the counter unchanged, and that fetch never triggers completion.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listener class for fetch system
 */
class FetchCallback implements FetchListener {
    final FetchManager fetchManager;
    final AtomicInteger fetchesRemaining;
    final Runnable completionCallback;
    final FailurePolicy failurePolicy;
    private static final String message = decode("");

    FetchCallback(FetchManager fetchManager,
                  AtomicInteger fetchesRemaining, Runnable completionCallback,
                  FailurePolicy failurePolicy) {
        this.fetchManager = fetchManager;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    /**
     * Reverses the XOR encoding of the message string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void onSuccess(String eventName, Set<String> userIds) {
        fetchManager.storeFetched(eventName, userIds);

        // Example: with fetchesRemaining starting at 3, the third decrement returns 0 and only
        // that call schedules completionCallback; the first two return 2 and 1 and do nothing
        // more.
        int remaining = fetchesRemaining.decrementAndGet();
        if (remaining == 0) {
            fetchManager.schedule(completionCallback);
        }
    }

    @Override
    public void onFailure(String eventName) {
        if (failurePolicy == FailurePolicy.WARN) {
            Logger.logWarningAlways(LogTags.fetch, message);

            int remaining = fetchesRemaining.decrementAndGet();
            if (remaining == 0) {
                fetchManager.schedule(completionCallback);
            }
        }
    }
}
