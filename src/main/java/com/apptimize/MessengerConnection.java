package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * Message handler that ignores all messages and events and hands out a lazily created Messenger.
 */
public class MessengerConnection extends BaseMessageHandler {

    private Messenger messenger = null;

    @Override
    public void onReport(Message msg) {
    }

    @Override
    public void onBroadcastUpdate(Message msg) {
    }

    @Override
    public void notifyUpdate(String name, long time) {
    }

    @Override
    public Messenger getMessenger() {
        if (this.messenger == null) {
            this.messenger = new Messenger(new Handler());
        }
        return this.messenger;
    }
}
