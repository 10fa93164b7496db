/*
 * Carries the token, network client, Android context, SDK context and result flag as package
 * fields. run hands the whole task to a new TokenRegistrar.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/** Registers the device token with the server; result is set once the server has accepted it. */
class VerificationTask implements Runnable {
    final String token;
    final NetworkClient apiClient;
    final Context ctx;
    final ApptimizeContext sdk;
    final AtomicBoolean result;
    // the service whose process is registered with the token
    final String env = ApptimizeService.class.getName();

    VerificationTask(String token, NetworkClient apiClient, Context ctx, ApptimizeContext sdk, AtomicBoolean result) {
        this.token = token;
        this.apiClient = apiClient;
        this.ctx = ctx;
        this.sdk = sdk;
        this.result = result;
    }

    @Override
    public void run() {
        new TokenRegistrar(this).run();
    }
}
