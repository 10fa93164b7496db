/*
 * Handler on the given looper that the service replies to through getMessenger. Each incoming
 * message is handed to Scheduler under ClientConfig's tag, wrapped in a MessageRunnable with this
 * handler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Receives the service's messages for this process's ClientConfig.
 */
class ClientMessageHandler extends Handler {
    final ClientConfig broker;
    private final Messenger messenger = new Messenger(this);

    ClientMessageHandler(ClientConfig broker, Looper looper) {
        super(looper);
        this.broker = broker;
    }

    Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void handleMessage(Message msg) {
        Scheduler.execute(ClientConfig.TAG, new MessageRunnable(this, msg));
    }

    /**
     * Static bridge that lets code outside this class, such as MessageRunnable, fall back to
     * Handler's own handleMessage, reached through superHandleMessage.
     */
    static void handleDefault(ClientMessageHandler handler, Message msg) {
        handler.superHandleMessage(msg);
    }

    private void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
