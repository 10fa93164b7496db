/*
 * Pushes incoming dashboard messages to one MessageReceiver.
 */
package com.apptimize;

/**
 * A source of dashboard messages, which hands each to its receiver.
 */
interface MessageChannel {
    void setReceiver(MessageReceiver receiver);
}
