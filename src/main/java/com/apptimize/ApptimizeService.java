/*
 * A bound service shared by the app's processes. onCreate picks the broker, falling back when
 * setup made none, and caches its Messenger. Each bind wraps this service in a MessengerBinder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The hub of the app's processes: each process binds it, and it serves the broker that setup made in its process.
 * Where setup has not run, it serves a handler that ignores every message.
 */
public class ApptimizeService extends Service {
    BaseMessageHandler broker;
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Apptimize.broker is read only here, so a later change to it does not reach a service
        // that is already running.
        broker = Apptimize.broker;
        if (broker == null) {
            broker = new MessengerConnection();
        }
        messenger = broker.getMessenger();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MessengerBinder(this).get();
    }
}
