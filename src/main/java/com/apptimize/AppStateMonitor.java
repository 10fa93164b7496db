/*
 * Answers one yes-or-no question: whether the app is currently in the background.
 */
package com.apptimize;

interface AppStateMonitor {
    boolean isBackgrounded();
}
