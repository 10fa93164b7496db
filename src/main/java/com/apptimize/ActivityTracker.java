/*
 * Turns per-activity lifecycle calls into one app-wide state and broadcasts the changes to
 * registered observers. The app state runs NOT_STARTED to RUNNING to PAUSING to BACKGROUND and
 * back to RUNNING, and this object's monitor guards it. Starting an activity into an empty started
 * set runs the resume path. scheduleBackgroundTimeout marks PAUSING and schedules the callback
 * built in the constructor, and onEnterBackground completes the move only if nothing resumed
 * meanwhile. Observer callbacks always run outside the monitor. A newly added observer first gets
 * a replay of the last broadcast visibility.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks lifecycle of all activities.
 */
public class ActivityTracker implements ObservableLifecycle, AppStateMonitor {
    private static final String logTag = ActivityTracker.class.getSimpleName();

    /**
     * Delay passed to scheduleIn when a pause should not background the app at once; a resume
     * before the callback fires sets RUNNING, so onEnterBackground then finds no PAUSING state and
     * notifies nobody.
     */
    private static final long BACKGROUND_TIMEOUT = 600L;

    /**
     * Copy-on-write lets the notification loops iterate a snapshot outside the lock while
     * addObserver appends concurrently.
     */
    private List<GuardedObserver> observers = new CopyOnWriteArrayList<GuardedObserver>();
    /**
     * Weak keys let a collected activity drop out without explicit removal; trackStarted treats an
     * empty set as the app coming to the front.
     */
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Last visibility broadcast, replayed to new observers by notifyCurrentState; it stays NONE,
     * which replays nothing, until the first notifying resume.
     */
    private VisibilityState visibility = VisibilityState.NONE;
    private final ConfigCache settings;
    private final ApptimizeContext sdk;
    /**
     * Starts empty, so notifyCurrentState sends nothing until a notifying resume stores an
     * activity; the weak reference does not keep that activity alive.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private DelayedRunnable scheduler;
    /**
     * Read and written only under this object's monitor.
     */
    private LifecycleState state;

    public ActivityTracker(LifecycleListener listener, final ApptimizeContext sdk, ConfigCache settings) {
        this.settings = settings;
        this.sdk = sdk;
        // One scheduled callback is created here and reused by every later
        // scheduleBackgroundTimeout call.
        scheduler = sdk.getScheduler().schedule(new TimeoutCallback(this));
        state = LifecycleState.NOT_STARTED;
        // With a null listener no lifecycle callbacks are registered, so events must arrive
        // through the package-level entry points.
        if (listener != null) {
            listener.addListener(new ActivityCallbacks(this));
        }
    }

    @Override
    public void addObserver(ActivityObserver observer) {
        // The replay runs before the add, so the observer learns the current state first and then
        // receives later transitions.
        notifyCurrentState(observer);
        observers.add(new GuardedObserver(this.settings, observer));
    }

    @Override
    public synchronized boolean isBackgrounded() {
        return state == LifecycleState.BACKGROUND;
    }

    /**
     * Sends at most one callback matching the stored visibility; NONE, or a collected activity,
     * sends nothing, and even the BACKGROUND replay needs a live activity reference.
     */
    private void notifyCurrentState(ActivityObserver observer) {
        final Activity activity = currentActivity.get();
        if (activity != null) {
            switch (visibility) {
                case FOREGROUND:
                    observer.onForeground(activity);
                    break;
                case BACKGROUND:
                    observer.onBackground();
                    break;
                case RESUMED:
                    observer.onResume(activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Check-and-set under the lock, broadcast outside it: only PAUSING becomes BACKGROUND, so a
     * callback arriving after a resume, or a second callback, does nothing.
     */
    final void onEnterBackground() {
        boolean notify = false;
        synchronized (this) {
            if (state == LifecycleState.PAUSING) {
                state = LifecycleState.BACKGROUND;
                notify = true;
            }
        }
        if (notify) {
            visibility = VisibilityState.BACKGROUND;
            for (ActivityObserver observer : observers) {
                observer.onBackground();
            }
        }
    }

    /**
     * A pause while already PAUSING or BACKGROUND only logs a warning and keeps the existing
     * schedule; otherwise true fires the callback at once and false after BACKGROUND_TIMEOUT.
     */
    private synchronized void scheduleBackgroundTimeout(boolean clearPendingCallbacks) {
        if (state == LifecycleState.PAUSING || state == LifecycleState.BACKGROUND) {
            Logger.logWarningAlways(logTag, strings[3]);
        } else {
            state = LifecycleState.PAUSING;
            // Either fire right away or after the background timeout
            if (clearPendingCallbacks) {
                scheduler.scheduleNow();
            } else {
                scheduler.scheduleIn(BACKGROUND_TIMEOUT);
            }
        }
    }

    /**
     * RUNNING only warns; PAUSING returns to RUNNING silently; BACKGROUND broadcasts onForeground;
     * NOT_STARTED broadcasts onResume. Example: a pause schedules the timeout, another activity
     * resumes first, state becomes RUNNING and observers never hear of the gap.
     */
    private void onActivityResumed(Activity activity) {
        boolean notify = false;
        boolean notifyForeground = false;
        synchronized (this) {
            switch (state) {
                case RUNNING:
                    Logger.logWarningAlways(logTag, strings[2]);
                    break;
                case PAUSING:
                    state = LifecycleState.RUNNING;
                    break;
                case BACKGROUND:
                    state = LifecycleState.RUNNING;
                    notify = true;
                    notifyForeground = true;
                    break;
                case NOT_STARTED:
                    state = LifecycleState.RUNNING;
                    notify = true;
                    break;
                default:
                    break;
            }
        }
        if (notify) {
            // visibility and currentActivity change only when a broadcast is sent, so a silent
            // resume from PAUSING keeps the earlier activity as the one replayed.
            visibility = notifyForeground ? VisibilityState.FOREGROUND : VisibilityState.RESUMED;
            currentActivity = new WeakReference<Activity>(activity);
            for (ActivityObserver observer : observers) {
                if (notifyForeground) {
                    observer.onForeground(activity);
                } else {
                    observer.onResume(activity);
                }
            }
        }
    }

    /**
     * Walks the current thread's frames and returns true at the first one whose class and method
     * names equal entries 0 and 1 of the strings table.
     */
    final boolean isInvokedByStackTrace() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(strings[0]) &&
                element.getMethodName().equals(strings[1])) {
                return true;
            }
        }
        return false;
    }

    private void trackStarted(Activity activity) {
        boolean onForeground = false;
        synchronized (this) {
            // Emptiness is sampled under the lock before the add, so only a start into an empty
            // set takes the resume path; a second start while the first activity is still held
            // does nothing.
            onForeground = startedActivities.isEmpty();
            startedActivities.add(activity);
        }
        if (onForeground) {
            onActivityResumed(activity);
        }
    }

    /**
     * Both visible-set updates hold the monitor because a WeakHashMap-backed set is not
     * thread-safe.
     */
    final synchronized void trackVisible(Activity activity) {
        visibleActivities.add(activity);
    }

    final synchronized void untrackVisible(Activity activity) {
        visibleActivities.remove(activity);
    }

    /**
     * Package-level bridges into the private trackStarted and scheduleBackgroundTimeout.
     */
    static void callTrackStarted(ActivityTracker tracker, Activity activity) {
        tracker.trackStarted(activity);
    }

    static void callScheduleBackgroundTimeout(ActivityTracker tracker, boolean clearPendingCallbacks) {
        tracker.scheduleBackgroundTimeout(clearPendingCallbacks);
    }

    // String decryption
    private static final String[] strings;

    static {
        // Fills the four-entry strings table in index order 0 to 3 and assigns it on the last
        // step; entries 0 and 1 feed isInvokedByStackTrace and entries 2 and 3 the warnings.
        String[] result = new String[4];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 84;
                                break;
                            case 1:
                                key = 88;
                                break;
                            case 2:
                                key = 15;
                                break;
                            case 3:
                                key = 23;
                                break;
                            default:
                                key = 76;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    decoded = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = result;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = result;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            strings = result;
                            break outer;
                        default:
                            target[index] = value;
                            target = result;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }
}
