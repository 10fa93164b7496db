package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The hub of the app's processes: each process binds it, and its broker relays their messages. With no library
 * context set up in its process, it serves a stand-in that ignores every message.
 */
public class ApptimizeService extends Service {
    BaseMessageHandler broker;
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        ApptimizeContext context = ApptimizeContext.instance;
        if (context == null) {
            broker = new MessengerConnection();
        } else {
            broker = new ProcessMessageBroker(context.getProcess(), this, context.getErrorReporter());
        }
        messenger = broker.getMessenger();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MessengerBinder(this).get();
    }
}
