/*
 * Runs on the service side for one Message: msg.what picks a ProcessMessageBroker call, and
 * unknown codes go to CallbackHandler.handleMessageDefault. A registering client is also watched,
 * and its death yields the same code-5 message that routes to handleRelease.
 */
package com.apptimize;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Service side: hands a client's message to the broker by its code (see ClientConfig). A registered process that
 * dies releases its claim.
 */
class HandleMessageTask implements Runnable {
    final CallbackHandler handler;
    final Message msg;

    HandleMessageTask(CallbackHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        ProcessMessageBroker broker = handler.broker;
        switch (msg.what) {
            case 1:
                broker.onRegister(msg);
                // Registration messages must carry a replyTo Messenger; arg1 is kept as the pid
                // for the release message.
                watch(msg.replyTo, msg.arg1);
                return;
            case 2:
                broker.onReport(msg);
                return;
            case 3:
                broker.onBroadcastUpdate(msg);
                return;
            case 4:
                broker.handleClaim(msg);
                return;
            case 5:
                broker.handleRelease(msg);
                return;
            case 6:
                broker.notifyStopped();
                return;
            case 7:
                broker.notifyUpdate(msg.getData().getString(ClientConfig.KEY), msg.getData().getLong(ClientConfig.KEY));
                return;
            default:
                CallbackHandler.handleMessageDefault(handler, msg);
        }
    }

    private void watch(Messenger client, final int pid) {
        try {
            // On death it posts a message with what 5 and the pid in arg1, rather than calling the
            // broker itself.
            client.getBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    handler.sendMessage(handler.obtainMessage(5, pid, 0));
                }
            }, 0);
        } catch (RemoteException ex) {
            // linkToDeath throws RemoteException when the client has already died, so the release
            // is posted at once.
            handler.sendMessage(handler.obtainMessage(5, pid, 0));
        }
    }
}
