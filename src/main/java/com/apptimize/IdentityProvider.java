/*
 * Reads ANDROID_ID from Settings.Secure and stores it into the given identity, which is returned;
 * when no id comes back, the identity is returned unchanged.
 */
package com.apptimize;

import android.content.Context;
import android.provider.Settings;

/** Fills a DeviceIdentity with the device's Android id. */
class IdentityProvider {
    static DeviceIdentity provide(Context context, DeviceIdentity identity) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            DeviceIdentity._access$002(identity, id);
        }
        return identity;
    }
}
