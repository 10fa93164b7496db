/*
 * Each callback names the event it concerns; only success carries user ids.
 */
package com.apptimize;

import java.util.Set;

/** Told the result of fetching the user ids of one event. */
interface FetchListener {
    void onSuccess(String eventName, Set<String> userIds);

    void onFailure(String eventName);
}
