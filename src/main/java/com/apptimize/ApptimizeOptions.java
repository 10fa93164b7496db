/*
 * Holds the settings chosen before setup: device name, config and registration servers, dashboard
 * link, explicit-enabling switch and log level. Every setter returns the same instance, so calls
 * chain, as in new ApptimizeOptions().setLogLevel(LogLevel.DEBUG).setDeviceName(name). Unset
 * fields keep their defaults: null for the strings, an empty server list, false, and WARNING.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR, NONE;

        /**
         * A one-letter tag taken from the constant's name: WARNING gives "W" and NONE gives "N".
         */
        public String getTag() {
            return name().substring(0, 1);
        }
    }

    private String deviceName;
    private LogLevel logLevel = LogLevel.WARNING;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /**
     * Not null by default. getServerUrls hands out this list itself, so edits made through the
     * returned list change the options.
     */
    private List<String> serverUrls = new ArrayList<String>();
    private String registrationUrl;

    /** The config servers, asked in this order until one answers. */
    public List<String> getServerUrls() {
        return serverUrls;
    }

    public ApptimizeOptions setServerUrls(String... urls) {
        // Copies the varargs into a new growable list, so later writes to the caller's array don't
        // reach it. Calling it with no arguments leaves the list empty.
        this.serverUrls = new ArrayList<String>(Arrays.asList(urls));
        return this;
    }

    /** Where the device token is registered. */
    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public ApptimizeOptions setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
        return this;
    }

    private String dashboardUrl;

    /** The dashboard the device links to for previews and visual editing; no link when null. */
    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public ApptimizeOptions setDashboardUrl(String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
        return this;
    }

    private boolean explicitEnablingRequired;

    /** Visual changes reach only the activities marked with {@link ApptimizeExplicitlyEnabled}. */
    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
        this.explicitEnablingRequired = required;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
