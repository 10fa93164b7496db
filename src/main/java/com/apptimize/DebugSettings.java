/*
 * One process-wide switch, false until some code sets it.
 */
package com.apptimize;

/** Debug mode: when on, every log line prints under its own tag whatever the level. */
public class DebugSettings {
    public static boolean enabled;
}
