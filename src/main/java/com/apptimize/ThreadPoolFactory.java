/*
 * Builds fixed-size pools whose threads come from the given factory but are renamed with the pool
 * name as a prefix.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes the library's thread pools.
 */
class ThreadPoolFactory {
    /**
     * Between 2 and 4 threads: 1 CPU gives 2, 3 CPUs give 3, and 8 CPUs give 4.
     */
    static final int POOL_SIZE = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

    /**
     * A pool of POOL_SIZE threads named after the pool, ending when idle for 30 s; the handler, when given, takes rejected tasks.
     */
    static ThreadPoolExecutor createThreadPool(final String name, RejectedExecutionHandler handler, final ThreadFactory factory) {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of starting new threads. The rejection handler therefore sees only tasks
        // offered after shutdown.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = factory.newThread(r);
                        // Example: the name net and a factory thread named Thread-3 give
                        // net-Thread-3.
                        thread.setName(name + "-" + thread.getName());
                        return thread;
                    }
                });
        // Lets even the core threads end after 30 s idle, so an idle pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        if (handler != null) {
            pool.setRejectedExecutionHandler(handler);
        }
        return pool;
    }
}
