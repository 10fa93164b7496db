/*
 * Sends tasks to the main looper or a view's queue and keeps a weakly held set of registered
 * activities for checks. The verify methods only log warnings; they never throw or block.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runs the view work on the main thread and checks that it stays there.
 */
public class EventBus {
    static final String TAG = EventBus.class.getSimpleName();
    static int mode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * WeakHashMap-backed, so an activity that is never released can still be garbage collected;
     * access goes through the synchronized methods.
     */
    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public void post(Runnable task) {
        handler.post(new TaskRunnable(this, task));
    }

    /**
     * Posts the task behind the main-thread work that is queued when it first runs.
     */
    public void postLater(Runnable task) {
        handler.post(new DeferredRunnable(this, task));
    }

    public void postForView(View view, Runnable task) {
        view.post(new TaskRunnable(this, task));
    }

    /**
     * Runs the task now when on the main thread, otherwise posts it.
     */
    public void dispatch(Runnable task) {
        // On the main thread the task runs inside this call, before dispatch returns; on any other
        // thread it is queued and runs later.
        if (isMainThread()) {
            runTask(task);
        } else {
            post(task);
        }
    }

    void runTask(Runnable task) {
        Scheduler.execute(TAG, task);
    }

    public synchronized void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void releaseActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void verifyActivity(Activity activity) {
        // An activity that was never registered, or was already released, only produces a warning
        // naming it.
        if (!activities.contains(activity)) {
            Logger.logWarning(TAG, String.valueOf(activity));
        }
    }

    public void verifyThread() {
        if (!isMainThread()) {
            Logger.logWarning(TAG, Thread.currentThread().getName());
        }
    }

    public synchronized void verifyState() {
        // Warns when no activity is registered; the logged size is then always 0.
        if (activities.isEmpty()) {
            Logger.logWarning(TAG, String.valueOf(activities.size()));
        }
    }

    public void beforeDescribe() {
        verifyThread();
    }

    public void beforeApply() {
        verifyThread();
    }

    /**
     * A thread without a looper has myLooper null and so counts as off the main thread.
     */
    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
