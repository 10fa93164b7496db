package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Common threading models used by the SDK.
 */
public class Threads {
    /**
     * String for tagging the thread pool
     */
    public static final String tag = Threads.class.getSimpleName();

    /**
     * Scheduled executor for tasks which must wait some time before performing.
     */
    public static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor();

    /**
     * Single-threaded executor for tasks which must not be executed concurrently.
     */
    public static final ExecutorService singleExecutor =
        Executors.newSingleThreadExecutor();

    /**
     * A thread pool for other tasks.
     */
    public static final ThreadPoolExecutor threadPool = ThreadPoolFactory.createThreadPool(
        tag,
        null,
        new DefaultThreadFactory());

    public static final ThreadPoolExecutor BACKGROUND = threadPool;

    public static final ExecutorService CALLBACKS = singleExecutor;
}
