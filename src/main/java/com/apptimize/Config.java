/*
 * Process-wide static switches: the three booleans can be changed at run time, while the default
 * app token is a null constant.
 */
package com.apptimize;

/** Build switches of the library. */
public class Config {
    /** The DebugLogger trace file may be written once DebugLogger.enable() is called. */
    public static boolean debugLogging = true;
    public static boolean traceBindings;
    public static boolean verboseErrors;
    /** App token used when the setup Properties give none. */
    public static final String DEFAULT_APP_TOKEN = null;
}
