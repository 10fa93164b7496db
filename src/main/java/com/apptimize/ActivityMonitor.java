/*
 * Holds a weak reference to the most recently started activity and sends that activity's view
 * hierarchy, its debug events and the device name to the dashboard's ServerSync as one JSON
 * message. refresh folds bursts of requests into one send after a short delay; the
 * refreshScheduled flag is set there and cleared only in sendViews. handleMessage answers an
 * editor command right away, and all shared fields are read and written under the monitor's own
 * lock.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Follows the started activity and keeps the dashboard's editor shown its current view hierarchy. */
class ActivityMonitor {
    static final String TAG = ActivityMonitor.class.getSimpleName();
    /**
     * After the first request, any request made within this window is dropped, because
     * refreshScheduled is already true.
     */
    private static final long REFRESH_DELAY_MS = 250;

    private final VisualChangeManager tracker;
    private final ServerSync sync;
    private final ApptimizeOptions options;
    private final EventBus bus;
    /**
     * Weak, so the monitor never keeps a finished activity alive. getActivity can return null once
     * the activity has been collected.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private String debugEvents;
    private boolean refreshScheduled;

    ActivityMonitor(VisualChangeManager tracker, ServerSync sync, ApptimizeOptions options, EventBus bus) {
        this.tracker = tracker;
        this.sync = sync;
        this.options = options;
        this.bus = bus;
    }

    synchronized Activity getActivity() {
        return activity.get();
    }

    synchronized void handleActivityStarted(Activity started) {
        activity = new WeakReference<Activity>(started);
    }

    synchronized void handleActivityStopped(Activity stopped) {
        // The slot is cleared only if the stopped activity is the one being tracked. For example,
        // if A starts, then B starts, then A stops, B stays tracked.
        if (activity.get() == stopped) {
            activity = new WeakReference<Activity>(null);
        }
    }

    synchronized void setDebugEvents(String events) {
        debugEvents = events;
    }

    /** Sends the hierarchy to the editor soon; requests made meanwhile are folded into one send. */
    void refresh() {
        synchronized (this) {
            // With no sync, or a disconnected one, nothing is scheduled and the flag stays false,
            // so the next request after connecting is still honoured.
            if (refreshScheduled || sync == null || !sync.isConnected()) {
                return;
            }
            refreshScheduled = true;
        }
        // Scheduled outside the lock. The flag is reset only by sendViews, so until that runs
        // every further refresh request is ignored.
        Threads.scheduler.schedule(new SchedulerRunnable(this, bus), REFRESH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** A command of the editor: it is answered with the current hierarchy. */
    void handleMessage(JSONObject message) {
        // The message content is ignored; the runnable runs at once on the calling thread, with no
        // delay and no check of refreshScheduled.
        new SchedulerRunnable(this, bus).run();
    }

    /** On the main thread: sends the started activity's hierarchy to the editor. */
    void sendViews() {
        Activity current;
        String events;
        synchronized (this) {
            // The flag is cleared before the send, so a refresh requested during the send
            // schedules another one.
            refreshScheduled = false;
            current = activity.get();
            events = debugEvents;
        }
        // With no started activity, or with its reference cleared, nothing is sent.
        if (current == null || sync == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("activity", current.getClass().getName());
            message.put("views", tracker.getViewsJson(current));
            // JSONObject.NULL keeps the key present with a null value; org.json's put with a plain
            // null would remove the key instead.
            message.put("events", events == null ? JSONObject.NULL : events);
            message.put("device", options.getDeviceName() == null ? JSONObject.NULL : options.getDeviceName());
            sync.send(message);
        } catch (JSONException e) {
            Logger.logWarningWithError(TAG, "cannot describe " + current, e);
        }
    }
}
