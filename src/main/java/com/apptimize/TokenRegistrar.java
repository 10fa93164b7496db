/*
 * Runnable that logs the token held by its verification task and then asks that task's API client
 * to register it. It passes a service process name built from the task's context and environment,
 * plus a TokenCallback that receives this registrar so the response can reach the same task.
 */
package com.apptimize;

class TokenRegistrar implements Runnable {

    final VerificationTask verificationTask;
    private static final String logPrefix = decode("");

    TokenRegistrar(final VerificationTask verificationTask) {
        this.verificationTask = verificationTask;
    }

    // XOR-decodes a stored string with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The prefix is decoded once at class load, and the token is logged in full at debug
        // level.
        Logger.logDebug(DeviceUtils.TAG,
                logPrefix + this.verificationTask.token);

        // Registration is handed off with a callback; run returns without waiting for a result.
        this.verificationTask.apiClient.registerToken(this.verificationTask.token,
                DeviceUtils.getServiceProcessName(verificationTask.ctx, verificationTask.env),
                new TokenCallback(this));
    }
}
