/*
 * One per setup, built on the application context and the options; it creates the shared services
 * (error reporting, a TaskHost over Threads.scheduler, the timed executor, the clock, session
 * metadata and session config) and hands out the same instances to every component that asks.
 */
package com.apptimize;

import android.content.Context;

/**
 * The library's context: the app's Context, the options given at setup, and the services every component shares.
 */
public class ApptimizeContext {
    // opaque flag read by ApptimizeCore
    static boolean e;

    private final Context context;
    private final ApptimizeOptions options;
    private final ClientConfig process;
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final TaskHost scheduler = new TaskHost(Threads.scheduler);
    private final TimedExecutor dispatcher = new TimedExecutor();
    private final SyncClock clock = new SyncClock();
    private final SessionMetadata metadata = new SessionMetadata();
    private final SessionConfig sessionConfig = new SessionConfig();

    public ApptimizeContext(Context context, ApptimizeOptions options) {
        // A null context stays null, and any other context is reduced to its application context,
        // so no activity is retained.
        this.context = context == null ? null : context.getApplicationContext();
        // Null options become a default ApptimizeOptions, so getConfig never returns null.
        this.options = options == null ? new ApptimizeOptions() : options;
        // Built from the application context stored just above, so it can be null too.
        this.process = new ClientConfig(this.context);
    }

    public Context getContext() {
        return context;
    }

    public ApptimizeOptions getConfig() {
        return options;
    }

    public ClientConfig getProcess() {
        return process;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public TaskHost getScheduler() {
        return scheduler;
    }

    public TimedExecutor getDispatcher() {
        return dispatcher;
    }

    public SyncClock getClock() {
        return clock;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public SessionMetadata getMetadata() {
        return metadata;
    }
}
