/*
 * Abstract contract for what ApptimizeService hands to the app's processes: a Messenger to reach
 * it, handling of incoming report and broadcast messages, and notice of an update by key and hash.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * What ApptimizeService serves: the broker of the processes, or a handler that ignores their messages.
 */
public abstract class BaseMessageHandler {
    public abstract Messenger getMessenger();

    public abstract void onReport(Message msg);

    public abstract void onBroadcastUpdate(Message msg);

    public abstract void notifyUpdate(String key, long hash);
}
