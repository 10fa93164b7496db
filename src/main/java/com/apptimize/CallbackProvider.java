/*
 * Lets a work source be handed the ProviderCallback it reports through.
 */
package com.apptimize;

/** A source of work that holds config retries back while it runs (EM.registerProvider). */
public interface CallbackProvider {
    void setCallback(ProviderCallback callback);
}
