/*
 * Catches every Throwable from the task, errors included, so the calling thread keeps going.
 */
package com.apptimize;

/**
 * Runs tasks so that a failure is logged under the caller's tag instead of ending the thread.
 */
public class Scheduler {
    /**
     * Runs the task on the calling thread.
     */
    public static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            // The task's class name is logged so the failing work can be identified.
            Logger.logErrorAlwaysWithError(tag, task.getClass().getName(), t);
        }
    }
}
