/*
 * Routes a Message to the handler's broker by its what code: 1 reports, 2 claims, 4 flushes, 3
 * starts or stops the listener, 5 marks the broker disabled and calls Apptimize.disable, and any
 * other code goes to the default handler. The cases are ordered to fall through. With
 * continueDispatch true, a code runs its own step and every later case down to the default
 * handler. With it false, each case stops after its own step.
 */
package com.apptimize;

import android.os.Message;

/**
 * Handles a message on behalf of a ClientMessageHandler.
 */
class MessageRunnable implements Runnable {
    final ClientMessageHandler handler;
    final Message msg;

    MessageRunnable(ClientMessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The flag is read once, so all cases in one dispatch follow the same value.
        boolean continueDispatch = DispatchFlags.continueDispatch;
        switch (msg.what) {
            case 1:
                handler.broker.onReport(msg);
                if (!continueDispatch) return;

                // fall through

            case 2:
                handler.broker.handleClaim(msg);
                if (!continueDispatch) return;

                // fall through

            case 4:
                handler.broker.flush();
                if (!continueDispatch) return;

                // fall through

            case 3:
                // A missing listener ends dispatch here even when continueDispatch is true, so
                // code 5 and the default handler are then skipped.
                if (handler.broker.listener == null) return;

                if (msg.arg1 != 0) {
                    handler.broker.listener.start();
                    if (!continueDispatch) return;
                }
                handler.broker.listener.stop();
                if (!continueDispatch) return;

                // fall through

            case 5:
                handler.broker.disabled = true;
                Apptimize.disable();
                if (!continueDispatch) return;
                ClientMessageHandler.handleDefault(handler, msg);
                return;

            default:
                ClientMessageHandler.handleDefault(handler, msg);
                return;
        }
    }
}
