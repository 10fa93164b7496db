/*
 * Connection flow: connect binds the service; onServiceConnected wraps the binder in a Messenger,
 * makes the reply handler once on the InstanceHolder looper and sends register with this pid; the
 * service's answer calls flush, which sends the claim. ClaimListener's start and stop set primary,
 * and a refused claim is sent again after claimRetryMillis. Every outgoing message goes through
 * send, which does nothing while unbound. Incoming version announcements restart each registered
 * VariantRecord whose target holds a different version.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This process's side of the multi-process coordination: the components bound by MethodBinderBuilder, the
 * connection to ApptimizeService, and the claim that makes this process the primary one.
 * Messages to the service: 1 register, 2 report, 3 broadcast, 4 claim, 5 release, 6 stop, 7 update.
 * Bundle keys are the code's hidden strings, so each one is "" (a bundle carries one value).
 */
public class ClientConfig implements ServiceConnection {
    static final String TAG = ClientConfig.class.getSimpleName();
    static final String KEY = "";
    static boolean debug;
    /**
     * Static and mutable, so it applies to every instance: a refused claim is retried after this
     * many milliseconds, 10000 by default.
     */
    static long claimRetryMillis = 10000;

    private final Context context;
    /**
     * Read once; it identifies this process as arg1 of every message and inside the register and
     * report bundles.
     */
    private final int pid = android.os.Process.myPid();
    /**
     * Guarded by this; keys are component names.
     */
    private final Map<String, VariantRecord> records = new HashMap<String, VariantRecord>();
    final Lifecycle listener = new ClaimListener();
    /**
     * Volatile because isEnabled and the claim retry read it without the lock.
     */
    volatile boolean disabled;
    /**
     * Starts true so this process acts as primary before any answer, and is set true again when
     * the service disconnects.
     */
    private volatile boolean primary = true;
    /**
     * Null while unbound; send checks it before every message.
     */
    private Messenger service;
    /**
     * Made on the first connection and kept across reconnects, so replies always reach the same
     * Messenger.
     */
    private ClientMessageHandler handler;

    ClientConfig(Context context) {
        this.context = context;
    }

    /**
     * Registering a second record under the same name replaces the first.
     */
    public synchronized void register(String name, VariantRecord record) {
        records.put(name, record);
    }

    public synchronized VariantRecord getRecord(String name) {
        return records.get(name);
    }

    /**
     * True while this process holds the claim, or while no other process has refused it one.
     */
    public boolean isPrimary() {
        return primary;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    /**
     * Warns when state work runs on the main thread.
     */
    public void checkState() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.logWarning(TAG, Thread.currentThread().getName());
        }
    }

    /**
     * Binds ApptimizeService; on connection this process registers and claims the primary role.
     */
    public boolean connect() {
        // Returns false without binding when there is no context or disable has run; otherwise it
        // returns what bindService returns.
        if (context == null || disabled) {
            return false;
        }
        return context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Releases the claim and unbinds the service.
     */
    public synchronized void disconnect() {
        // Does nothing when not bound. The release goes out before service is cleared, because
        // send drops every message once service is null.
        if (service == null) {
            return;
        }
        send(5, null);
        service = null;
        context.unbindService(this);
    }

    /**
     * Stops the library in every process: the service answers each client with a stop message.
     */
    public synchronized void disable() {
        // Runs only once. The stop message is sent only while bound, but disabled is set either
        // way, so later connect calls refuse to bind.
        if (disabled) {
            return;
        }
        if (service != null) {
            send(6, null);
        }
        disabled = true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder leaves the client unbound and sends no register.
        if (binder == null) {
            return;
        }
        service = new Messenger(binder);
        // The handler must exist before the first send, since send reads its Messenger for
        // replyTo.
        if (handler == null) {
            handler = new ClientMessageHandler(this, InstanceHolder.getInstance().getLooper());
        }
        Bundle data = new Bundle();
        data.putInt(KEY, pid);
        send(1, data);
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Losing the service makes this process primary again, so it acts on its own until it
        // reconnects.
        service = null;
        primary = true;
    }

    void report(String name, String method, long version, Object[] args) {
        Bundle data = new Bundle();
        data.putString(KEY, name);
        data.putString(KEY, method);
        data.putLong(KEY, version);
        data.putInt(KEY, pid);
        data.putSerializable(KEY, args);
        send(2, data);
    }

    void broadcast(long version) {
        Bundle data = new Bundle();
        data.putLong(KEY, version);
        send(3, data);
    }

    void notifyUpdate(String name, long version) {
        Bundle data = new Bundle();
        data.putString(KEY, name);
        data.putLong(KEY, version);
        send(7, data);
    }

    /**
     * Synchronized so service and handler are read together; a RemoteException is logged under the
     * what code and the message is dropped.
     */
    private synchronized void send(int what, Bundle data) {
        if (service == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = pid;
        // replyTo lets the service answer this process's handler.
        msg.replyTo = handler.getMessenger();
        if (data != null) {
            msg.setData(data);
        }
        try {
            service.send(msg);
        } catch (RemoteException ex) {
            Logger.logWarningWithError(TAG, String.valueOf(what), ex);
        }
    }

    /**
     * Another process announced a new version (what 1): components holding another version reload.
     */
    void onReport(Message msg) {
        reloadStale(msg.getData().getLong(KEY));
    }

    /**
     * A broadcast bundle reached this process (what 2): components holding another version reload.
     */
    void handleClaim(Message msg) {
        reloadStale(msg.getData().getLong(KEY));
    }

    /**
     * The service acknowledged the registration (what 4): claim the primary role.
     */
    void flush() {
        send(4, null);
    }

    /**
     * Stale records are collected under the lock but started outside it, so start never runs while
     * this lock is held. With records at versions 3 and 5 and an announced version 5, only the
     * first restarts.
     */
    private void reloadStale(long version) {
        List<VariantRecord> stale = new ArrayList<VariantRecord>();
        synchronized (this) {
            for (VariantRecord record : records.values()) {
                if (record.getTarget().getVersion() != version) {
                    stale.add(record);
                }
            }
        }
        for (VariantRecord record : stale) {
            record.getTarget().start();
        }
    }

    /**
     * Answer to a claim (what 3): granted makes this process primary; refused claims again later.
     */
    private class ClaimListener implements Lifecycle {
        @Override
        public long getVersion() {
            // Gives 1 while primary and 0 otherwise.
            return primary ? 1 : 0;
        }

        @Override
        public void start() {
            primary = true;
        }

        @Override
        public void stop() {
            primary = false;
            // No retry is scheduled before a handler exists or after disable.
            if (handler != null && !disabled) {
                handler.postDelayed(new ClaimRetry(), claimRetryMillis);
            }
        }

        @Override
        public void flush() {
            ClientConfig.this.flush();
        }
    }

    private class ClaimRetry implements Runnable {
        @Override
        public void run() {
            // The retry does nothing when a grant arrived during the delay.
            if (!primary) {
                flush();
            }
        }
    }
}
