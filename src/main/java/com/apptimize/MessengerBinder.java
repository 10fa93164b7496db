package com.apptimize;

import android.os.IBinder;

/**
 * Provides the binder of the service's messenger.
 */
class MessengerBinder implements Provider<IBinder> {
    final ApptimizeService service;

    MessengerBinder(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
