/*
 * Returns ExceptionUtils.currentKey() on every call; nothing is cached here.
 */
package com.apptimize;

/** Gives the identity key of the current session, stored with the config. */
public class SessionConfig {
    Object getSession() {
        return ExceptionUtils.currentKey();
    }
}
