/*
 * Two origins of state, SERVER and CLIENT, written by name in UpdateContext JSON.
 */
package com.apptimize;

/**
 * Where the experiment state sent to the dashboard came from.
 */
enum UpdateSource {
    SERVER,
    CLIENT
}
