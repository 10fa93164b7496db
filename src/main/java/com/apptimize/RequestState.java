/*
 * Goes IDLE, CONNECTING, OPEN; a failed exchange goes back to CONNECTING, and stop sets STOPPED.
 */
package com.apptimize;

/**
 * The state of the dashboard connection's exchanges.
 */
enum RequestState {
    IDLE,
    CONNECTING,
    OPEN,
    STOPPED
}
