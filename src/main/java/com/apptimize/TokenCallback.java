/*
 * Success sets the registrar's verification result to true. Failure only logs the token as a
 * warning and leaves the result unchanged.
 */
package com.apptimize;

/** The answer to a token registration. */
class TokenCallback {
    final TokenRegistrar registrar;

    TokenCallback(TokenRegistrar registrar) {
        this.registrar = registrar;
    }

    void onSuccess() {
        registrar.verificationTask.result.set(true);
    }

    void onFailure() {
        Logger.logWarning(DeviceUtils.TAG, registrar.verificationTask.token);
    }
}
